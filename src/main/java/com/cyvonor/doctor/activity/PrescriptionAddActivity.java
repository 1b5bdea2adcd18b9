/*
 * Drives the doctor's prescription form: patient identity, the drug list, dosing and processing
 * method, service fee and discount, and finally a built Prescription handed to a preview screen.
 * onCreate reads the launch extras and the doctor's settings from SharedPreferences, fills the
 * views and starts background threads. Each thread posts to a server with WebRequestUtils and
 * sends a Message code to MyHandler, which runs the matching after* method on the main thread.
 * Almost every edit ends in calPrescriptionPrice, whose GetPriceThread reply fills the shared
 * price fields before messages 995 and 1 redraw the discount and totals. Sub-screens return
 * through onActivityResult keyed by request code, and drafts are kept both on the server and in a
 * FinalDb DraftCacheVO row keyed by doctor, patient key and drug type.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cyvonor.doctor.adapter.DrugSelectedGridAdapter;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Guardian;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogPriceInput;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;
import com.cyvonor.view.ScrollViewExtend;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.DraftCacheVO;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import org.json.JSONException;

/**
 * Also serves as the click listener for the rows of the recommended-drug strip, which
 * DrugBuyAdapter registers, and as the callback for the asynchronous usage-day request made in
 * calUseDays.
 */
public class PrescriptionAddActivity extends BaseActivity implements
		View.OnClickListener, WebRequestUtils.CallBack<String> {
	/**
	 * The registered patient loaded from the local database by patientAccountNo;
	 * afterLoadActualPatient does nothing while it is null.
	 */
	private Patient patient;
	/**
	 * Empty means no registered patient is attached. The form then asks for name, sex and age,
	 * chat is hidden, and drafts are filed under "preonline".
	 */
	private String patientAccountNo;                        //用户编号
	// 绑定控件
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;
	/**
	 * The title text is chosen in onCreate and on a type switch from drugType and processingWay,
	 * for example "中药颗粒剂" for KLJ.
	 */
	@ViewInject(id = R.id.title_tv)
	private TextView pageTitleTV;
	/**
	 * Fields whose annotation has a click attribute send their taps to click(View), which switches
	 * on the view id; the other annotated fields are only bound. This row shows only while the
	 * drug list is empty, and initGridView swaps it with the grid.
	 */
	@ViewInject(id = R.id.rl_drug_add, click = "click")
	private RelativeLayout drugAddRL;
	/**
	 * Shows the diabetes choice returned under request 32, or the launch extra.
	 */
	@ViewInject(id = R.id.tv_diabetes)
	private TextView diabetesTV;
	@ViewInject(id = R.id.rl_diabetes, click = "click")
	private RelativeLayout diabetesRL;
	/**
	 * A row, despite the suffix. It shows when a patient is selected or fromIndex is "Y". A tap
	 * opens the full patient list when fromIndex is "Y", otherwise the actual-patient chooser.
	 */
	@ViewInject(id = R.id.iv_patient_selected, click = "click")
	private RelativeLayout patientSelectedTV;
	@ViewInject(id = R.id.rl_chat, click = "click")
	private RelativeLayout chatRL;
	/**
	 * Carries the delivery tip from the price reply while the rounded total is below
	 * deliveryLimit; hidden otherwise.
	 */
	@ViewInject(id = R.id.rl_selected_patient_tip)
	private RelativeLayout selectedPatientRL;
	@ViewInject(id = R.id.tv_selected_patient)
	private TextView selectedPatientTV;
	@ViewInject(id = R.id.btn_sex, click = "click")
	private Button sexET;
	@ViewInject(id = R.id.tv_diagnosis, click = "click")
	private TextView diagnosisTV;
	/**
	 * Only cleared in initPatientInfo; the mobile number sent with the prescription comes from the
	 * mobile field, not from this view.
	 */
	@ViewInject(id = R.id.et_mobile)
	private EditText mobileET;
	/**
	 * Shown only while the discount row is visible; see showPriceAdjustLL.
	 */
	@ViewInject(id = R.id.fee_split_line_v)
	private View feeSplitLineV;
	@ViewInject(id = R.id.usage_split_line_v)
	private View usageSplitLineV;
	@ViewInject(id = R.id.et_age)
	private EditText ageET;
	@ViewInject(id = R.id.btn_relation, click = "click")
	private Button relationET;
	@ViewInject(id = R.id.ev_guardian_fullname)
	private EditText guardianFullnameET;
	@ViewInject(id = R.id.rl_qty)
	private RelativeLayout qtyRL;
	/**
	 * Wraps the discount and service-fee rows and is hidden when both are gone.
	 */
	@ViewInject(id = R.id.ll_price_adjust)
	private LinearLayout priceAdjustLL;
	/**
	 * Shows sbfError from the price reply whenever it is non-blank.
	 */
	@ViewInject(id = R.id.rl_zy_tips)
	private RelativeLayout zyTipsRL;
	@ViewInject(id = R.id.tv_zy_error_tips)
	private TextView zyTipsTV;
	@ViewInject(id = R.id.rl_patient_title)
	private RelativeLayout patientTitleRL;

	/**
	 * Its watcher recomputes the price on every edit once drugs exist; the setText call in
	 * onCreate fires that watcher too.
	 */
	@ViewInject(id = R.id.et_qty)
	private EditText qtyET;
	@ViewInject(id = R.id.rl_sex_selected, click = "click")
	private RelativeLayout sexRL;
	@ViewInject(id = R.id.rl_sex_selected)
	private RelativeLayout sexSelectedRL;
	@ViewInject(id = R.id.ev_fullname)
	private EditText fullnameET;

	/**
	 * Its height is summed from measured rows in resetGridHeight each time initGridView finds
	 * drugs.
	 */
	@ViewInject(id = R.id.gv_drugs)
	private GridView drugsGV;
	@ViewInject(id = R.id.rl_drug_list)
	private RelativeLayout drugListRL;
	/**
	 * Hidden for ZCY, for processingWay above zero and when privateClinic is 2; a tap starts the
	 * ZY/KLJ switch through gotoChangeDrugType.
	 */
	@ViewInject(id = R.id.rl_chang_drug_type, click = "click")
	private RelativeLayout changeTypeRL;
	@ViewInject(id = R.id.tv_change)
	private TextView changeTypeTV;
	/**
	 * Filled from recomDrugList by DrugBuyAdapter; the strip is loaded only for ZCY.
	 */
	@ViewInject(id = R.id.lv_recom_drug)
	private HorizontalListView recomDrugLV;
	/**
	 * Summary line written by initSummary: the drug count and, for herbal types, the price per
	 * dose.
	 */
	@ViewInject(id = R.id.tv_prescription_sumary2)
	private TextView summaryTV;
	/**
	 * Visible only when the age unit is 岁 and the age is 14 or less or 70 or more; see
	 * showGuardianInfo.
	 */
	@ViewInject(id = R.id.ll_guardian_info)
	private LinearLayout guardianLL;
	@ViewInject(id = R.id.iv_guardian_selected, click = "click")
	private RelativeLayout guardianSelectRL;
	/**
	 * Opens the adjust screen with defaultTagId, the first tag of the recommendation reply.
	 */
	@ViewInject(id = R.id.tv_view_recommend, click = "click")
	private TextView viewRecomTV;
	@ViewInject(id = R.id.tv_diagnosis_lab)
	private TextView diagnosisLabTV;
	/**
	 * Starts the stock checks that lead to the preview screen; see the rl_prescription_confirm
	 * case in click.
	 */
	@ViewInject(id = R.id.rl_prescription_confirm, click = "click")
	private RelativeLayout prescriptionConfirmRL;//确认
	@ViewInject(id = R.id.rl_relation_selected, click = "click")
	private RelativeLayout relationRL;//关系
	@ViewInject(id = R.id.rl_dosage)
	private RelativeLayout dosageRL;
	@ViewInject(id = R.id.tv_dosage, click = "click")
	private TextView dosageTV;
	@ViewInject(id = R.id.rl_usage)
	private RelativeLayout usageRL;


	@ViewInject(id = R.id.tv_usage_tip)
	private TextView usageTipTV;
	/**
	 * Shown only when drugs exist and the doctor's setting for this drug type turns the fee on;
	 * see showDiscountInfo.
	 */
	@ViewInject(id = R.id.rl_inquiry_fee)
	private RelativeLayout inquiryFeeRL;
	@ViewInject(id = R.id.tv_lab_inquiry_fee)
	private TextView inquiryFeeTV;
	/**
	 * Shows the chosen fee label such as "免费" or "30元"; a tap opens MedicalServiceFeePickActivity
	 * under request 61.
	 */
	@ViewInject(id = R.id.tv_inquiry_fee_lab, click = "click")
	private TextView inquiryFeeLabTV;
	@ViewInject(id = R.id.rl_tips_inquiry_fee, click = "click")
	private RelativeLayout inquiryFeeTipsRL;
	/**
	 * Prescription name, read into prescriptionName; its row shows only for ZCY.
	 */
	@ViewInject(id = R.id.et_prescription_name)
	private EditText preNameET;
	@ViewInject(id = R.id.tv_lab_memo)
	private TextView memoLabTV;
	/**
	 * Pharmacy note; request 4 fills it from EditActivity.
	 */
	@ViewInject(id = R.id.tv_memo, click = "click")
	private TextView memoTV;

	@ViewInject(id = R.id.rl_doctor_advice)
	private RelativeLayout doctorAdviceRL;
	/**
	 * Shows take time and advice joined by commas; a tap opens DoctorAdviceActivity under request
	 * 3.
	 */
	@ViewInject(id = R.id.tv_doctor_advice, click = "click")
	private TextView doctorAdviceTV;

	@ViewInject(id = R.id.rl_usage_daily, click = "click")
	private RelativeLayout usageDailyRL;
	/**
	 * Shows the range label chosen under request 22.
	 */
	@ViewInject(id = R.id.tv_usage_date_range)
	private TextView usageDateRangeTV;
	@ViewInject(id = R.id.tv_lab_day_per)
	private TextView usageDailyTV;
	@ViewInject(id = R.id.rl_usage_date_range, click = "click")
	private RelativeLayout usageDateRangeRL;
	/**
	 * Banner offering a server draft; afterGetDraft and afterCheckDraftNum show it, afterDelDraft
	 * hides it.
	 */
	@ViewInject(id = R.id.rl_pre_draft)
	private RelativeLayout preDraftRL; // 草稿相关
	@ViewInject(id = R.id.tv_pre_draft_name)
	private TextView preDraftNameTV; // 草稿名称
	@ViewInject(id = R.id.rl_call_draft, click = "click")
	private RelativeLayout callDraftRL; // 调用草稿
	@ViewInject(id = R.id.rl_del_draft, click = "click")
	private RelativeLayout delDraftRL; // 删除草稿
	/**
	 * Despite the name, this button clears the whole form after a confirmation; see the
	 * rl_save_draft case in click.
	 */
	@ViewInject(id = R.id.rl_save_draft, click = "click")
	private RelativeLayout saveDraftRL; // 保存草稿

	/**
	 * Opens the draft box under request 33; for assistants its label reads "调用处方".
	 */
	@ViewInject(id = R.id.rl_call_draft_pre, click = "click")
	private RelativeLayout callPreDraftRL; // 调用草稿
	@ViewInject(id = R.id.tv_call_draft_pre)
	private TextView callPreDraftTV; // 调用草稿名称
	/**
	 * Shown for processing ways that carry a fee (1, 2, 3, 6, 7 and 8); its text comes from
	 * processingCharges.
	 */
	@ViewInject(id = R.id.rl_process_charges)
	private RelativeLayout processChargesRL; // 处方制作费相关
	@ViewInject(id = R.id.tv_process_charges_tips)
	private TextView processChargesTipsTV;
	@ViewInject(id = R.id.tv_process_charges)
	private TextView processChargesTV;
	/**
	 * A tap opens the discount choice built from discountsArr under request 18.
	 */
	@ViewInject(id = R.id.tv_discount, click = "click")
	private TextView discountTV;
	@ViewInject(id = R.id.rl_discount)
	private RelativeLayout discountRL;
	/**
	 * Hidden for KLJ and non-herbal types; a tap lists the six named processing forms under
	 * request 12.
	 */
	@ViewInject(id = R.id.rl_processing_way, click = "click")
	private RelativeLayout processingWayRL;
	@ViewInject(id = R.id.tv_processing_way)
	private TextView processingWayTV;
	@ViewInject(id = R.id.tv_prescribe_setting, click = "click")
	private TextView prescribeSettingTV; // 处方设置
	@ViewInject(id = R.id.rl_prescription_name)
	private RelativeLayout prescriptionNameRL; // 处方命名

	/**
	 * Filled with takeDays from the price reply; its row hides when that value is blank.
	 */
	@ViewInject(id = R.id.tv_take_days)
	private TextView takeDaysTV;
	@ViewInject(id = R.id.tv_total_price)
	private TextView totalPriceTV;
	/**
	 * Struck through in onCreate; it shows the price before discount whenever a discount applies.
	 */
	@ViewInject(id = R.id.tv_orignal_total_price)
	private TextView oriPriceTV;
	@ViewInject(id = R.id.tv_usage, click = "click")
	private TextView usageTV;
	@ViewInject(id = R.id.rl_fuliao_add, click = "click")
	private RelativeLayout fuliaoAddRL;
	/**
	 * Holds the excipient choice, shown for processingWay 3.
	 */
	@ViewInject(id = R.id.rl_fuliao)
	private LinearLayout fuliaoRL;
	/**
	 * Excipient text returned under request 16.
	 */
	@ViewInject(id = R.id.tv_fuliao_selected)
	private TextView fuliaoSelectedTV;

	/**
	 * Container of the recommended-drug strip; parseDrugs shows or hides it.
	 */
	@ViewInject(id = R.id.ll_recom_drugs)
	private LinearLayout recomDrugRL;
	@ViewInject(id = R.id.tv_daily_take_times)
	private TextView dailyTakeTimesTV;
	/**
	 * An EditText despite the suffix: the count per day, in doses or in times depending on
	 * processingWay.
	 */
	@ViewInject(id = R.id.et_processing_times)
	private EditText processingTimesTV;
	/**
	 * Unit label after the per-dose count, such as "次服用"; its text is copied into dosage when the
	 * form is read.
	 */
	@ViewInject(id = R.id.tv_processing_unit)
	private TextView processingUnitTV;
	@ViewInject(id = R.id.tv_total_weight)
	private TextView totalWeightTV;
	/**
	 * An EditText despite the suffix: how many takes per dose, or how much per take for processed
	 * forms.
	 */
	@ViewInject(id = R.id.et_drug_unit)
	private EditText drugTimesTV;
	@ViewInject(id = R.id.ll_actual_patients)
	private LinearLayout actualPatientsRL;
	@ViewInject(id = R.id.ll_ap_info)
	private LinearLayout apInfoLl;
	@ViewInject(id = R.id.ll_qty_info)
	private LinearLayout qtyInfoLL;
	/**
	 * Opens the 天/月/岁 unit picker under request 21.
	 */
	@ViewInject(id = R.id.ll_age_unit, click = "click")
	private LinearLayout ageUnitLL;
	@ViewInject(id = R.id.tv_age_unit_jiangtou)
	private ImageView ageUnitIV;
	@ViewInject(id = R.id.tv_age_unit)
	private TextView ageUnitTV;
	@ViewInject(id = R.id.tv_age_info)
	private TextView ageInfoTV;
	@ViewInject(id = R.id.iv_adjust_btn, click = "click")
	private RelativeLayout adjustBtnRL;
	@ViewInject(id = R.id.scrollView1)
	private ScrollViewExtend scrollView;
	/**
	 * Row with the daily dose inputs used for decoction and KLJ; onCreate shows processingRL1
	 * instead for processed forms.
	 */
	@ViewInject(id = R.id.ll_processing0)
	private LinearLayout processingRL0;
	@ViewInject(id = R.id.ll_processing1)
	private LinearLayout processingRL1;

	@ViewInject(id = R.id.ll_take_days)
	private LinearLayout takeDaysLL;

	private final String afterSaveDraftOpt = "";
	/**
	 * Comes from the doctor settings; when set, GetPriceThread sends it as discountId.
	 */
	private Long defaultDiscountId = null;
	private String defaultDiscountTitle = "";

	private String usage;
	private String drugType;
	/**
	 * Dose count as text: 7 by default, 1 for non-herbal types, processed forms and privateClinic
	 * 2. A blank value stops calPrescriptionPrice before any request.
	 */
	private String qty;
	private String dosage;
	private String prescriptionName;
	/**
	 * The type the switch button goes to: KLJ from ZY, ZY from KLJ, empty for processed forms.
	 * Request 2 makes it current and flips it.
	 */
	private String toDrugType;
	/**
	 * Set to the current drugType when loaded drugs came from another type, so the match request
	 * converts them to the type on screen.
	 */
	private String toDrugTypeForCall;
	private String groupNo;
	private String groupName;
	private String groupType;
	private Drug calDrug;
	private String doctorAccountNo;

	private String age;
	private String ageInfo;
	private String guardianFullname;
	private String guardianRelation;
	private String mobile;
	private String sex;
	private String relationName;
	private String guardianId;
	private String fullname;
	/**
	 * The chosen actual patient; while it is set, initPatientInfo and afterLoadActualPatient leave
	 * name, sex and age alone.
	 */
	private String actualPatientId;
	/**
	 * Status of the chosen actual patient, 0 when none or null.
	 */
	private Integer actualPatientStatus = 0;

	/**
	 * The next fields hold the latest price reply; GetPriceThread writes them off the main thread
	 * before it sends messages 995 and 1.
	 */
	private String totalPrice = "0.0"; // 处方总价
	private String drugPrice = "0.0"; // 药品总价
	private String oriDrugPrice = ""; // 优惠前药品总价
	private String sbfError = "";
	private String totalWeight = ""; // 处方总重量
	private Doctor doctor;
	/**
	 * Number of drug entries shown in the summary; reset to drugList.size() after each list
	 * change.
	 */
	private int drugQty = 0;
	/**
	 * Boxes priced at a discount in the last price reply; above zero it shows the original price
	 * and a note in the ZCY summary.
	 */
	private int usedDiscountQty = 0;
	private String unitPrice = "0.0";
	// 非药品信息
	private String diagnosis; // 诊断
	/**
	 * Replaced in onCreate by the launch extra, which may leave it null; the view then shows an
	 * empty string.
	 */
	private String diabetes = "无";// 糖尿病
	private String remark;
	private String doctorAdvice;
	/**
	 * Excipient text from the launch or request 16, stored in drafts and sent with the
	 * prescription.
	 */
	private String fuliao;
	/**
	 * Fee as text: "0.0" after a free choice, a whole number from settings or pickers, or a custom
	 * entry; genPrescription parses it as a double.
	 */
	private String inquiryFee;
	/**
	 * Passed through unchanged to the preview screen.
	 */
	private String relatedOrderNo;
	private String takeMedicineTime = ""; // 取药日期
	private String usageDateRange = ""; // 用药天数
	private String advices = ""; // 医嘱
	private String otherAdvices = ""; // 其他医嘱
	private String selectedPreIds;
	// 草稿信息
	private String draftId;
	/**
	 * "Y" makes afterGetDraft apply the fetched draft at once; otherwise it only shows the draft
	 * banner.
	 */
	private String showPreDraft = "";
	/**
	 * The launching intent, reused by gotoSelectDiagnosis and popupTakewayDialog to start other
	 * screens, so its launch extras travel with those requests.
	 */
	private Intent intent;
	/**
	 * The prescription being copied in, set from one of the three prescription extras in onCreate.
	 */
	private Prescription pp;
	/**
	 * Built by genPrescription after validation and sent as the "prescription" extra of the
	 * preview screen.
	 */
	private Prescription submitPP;
	private JSONObject draftJson;
	private ArrayList<Guardian> guardianList;
	private ArrayList<ActualPatient> actualPatientList;
	/**
	 * The working drug list. Most updates change it in place with clear and addAll; initGridView
	 * builds a new adapter on the current reference each time.
	 */
	List<Drug> drugList = null;
	private FinalDb finalDb;
	private Context context;
	private MyHandler handler;
	private DrugSelectedGridAdapter drugSelectedAdapter;
	private ImageDownLoader mImageDownLoader;
	private Bitmap defaultIcon;
	private String prescriptionId;
	private String dataJson;
	private SharedPreferences sharedata;
	/**
	 * Returned by the adjust screens under requests 1 and 2 and handed back to the next
	 * gotoAdjustPre.
	 */
	private String drugJsonStr = "";
	/**
	 * The drug whose takeway, unit or frequency picker is open; blank means the pick applies to
	 * the whole prescription.
	 */
	private String currentDrugId = "";
	private String fromPage;
	private String takeway = "";// 取药方式
	/**
	 * Only 岁 lets showGuardianInfo consider the age; 月 and 天 always hide the guardian row.
	 */
	private String ageUnit = "岁";// 年龄单位
	
	private DialogPriceInput dialogCustom;
	
	private String processingCharges = "0.0"; // 处方加工费
	
	private String processingTips = "";
	private String processingLab = "";
	/**
	 * "1" for decoction by the pharmacy and "0" for self-decoction, as the labels in initZyViews
	 * and request 31 show; blank allows either.
	 */
	private String processing = "";
	private String processingUnit = "";

	/**
	 * Read from the launch extra "selectDrugFrist"; when true cancelAdd returns RESULT_OK.
	 */
	private boolean selectDrugFirst;
	/**
	 * True when no registered patient is attached; the confirm tap then demands name, sex and age
	 * first.
	 */
	private boolean unSelectPatient;
	private String takeQty = ""; // 剂量
	private String takeUnit = ""; // 剂量单位
	private String takeTimesDaily = ""; // 每天进药次数

	private String takeUnitTips = "";
	private String deliveryTip = "";
	/**
	 * Threshold from the price reply; a rounded total below it shows deliveryTip.
	 */
	private Double deliveryLimit = 0.0; // 配送限制
	private String takeDays = "";
	
	private JSONArray discountsArr = null;
	/**
	 * Value of the chosen discount option, forwarded to the preview screen as "discount".
	 */
	private String discount = "";
	private String discountLab = "不减免";
	/**
	 * Subtracted from totalPrice for display and in genPrescription; initDiscountPrice turns a
	 * null or negative value into zero.
	 */
	private Double discountPrice = 0.0;
	List<String> pricesList = null;

	/**
	 * Shown in the discount picker title; 12.5 gives "本处方药事服务费12.5元，您可以酌情给患者减免".
	 */
	private Double totalCommission = 0.00;

	/**
	 * Maps each takeway text to its takeType from the frequency reply; afterSelectTakeway handles
	 * types 2 and 3 apart from all others.
	 */
	private final Map<String, Integer> takeWayMap = new HashMap<String, Integer>();
	/**
	 * 0 from the launch means unset, so initDoctorSettingInfo takes the doctor's value. 2 hides
	 * the patient, fee, discount and advice rows and skips the patient checks. 1 makes
	 * afterPriceLoaded match the fee against the service-fee options.
	 */
	private Integer privateClinic;
	/**
	 * Processing code: -1 when the launch omits it, 0 for decoction, and the positive codes named
	 * in getProcessingWayName.
	 */
	private Integer processingWay;
	/**
	 * Filled by getTakeMedicineFrequencyThread with oral frequencies, external-use frequencies and
	 * dose units, offered by the per-drug pickers.
	 */
	private final ArrayList<String> takeTimeItems = new ArrayList<String>();
	private final ArrayList<String> takeTimeItemsWaiyong = new ArrayList<String>();
	private final ArrayList<String> takeUnitItems = new ArrayList<String>();

	private List<String> dosageList;
	private List<String> usageList;
	private ArrayList<String> takeWayList;

	/**
	 * Dialogs kept in fields so button callbacks can dismiss them and onDestroy can close any
	 * still open.
	 */
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	/**
	 * "Y" marks a stock check started by the confirm button, whose reply leads to the preview.
	 * Blank marks a check after loading drugs, whose reply replaces the list.
	 */
	private String checkStockZY;
	/**
	 * 1 makes the frequency thread send message 21 after loading, which opens the frequency picker
	 * that was waiting for items.
	 */
	private Integer takeTimeReset = 0;
	/**
	 * Forwarded unchanged to the preview screen, together with entryObjectId.
	 */
	private String entryClass = "";
	private String entryObjectId = "";
	private String deleteDrugId = "";

	/**
	 * First tag of the recommendation reply, passed to the adjust screen by the
	 * view-recommendation link.
	 */
	private String defaultTagId;
	private String defaultTagName;
	private String recomTagId;
	private String sendWay = "";
	/**
	 * "Y" when opened from the index: the patient button opens the full patient list and local
	 * drafts use the shared "preonline" key.
	 */
	private String fromIndex = "";

	/**
	 * Service-fee choices from the price reply: labels for the picker and the matching option
	 * objects, rebuilt together in initMedicalServiceFee.
	 */
	private final ArrayList<String> serviceFeeList = new ArrayList<String>();
	private final ArrayList<OptionVO> serviceFeeOptions = new ArrayList<OptionVO>();
	private String serviceFeeDesc = "";
	/**
	 * Read as "min,max"; only the max is checked when a custom fee is entered.
	 */
	private String serviceFeeRange = "";
	private String serviceFeeRangeTips = "";

	private final String kljMemo = "(注:每次一包)";
	private Integer sortByEndTime = 0;
	/**
	 * 1 turns the fee row on for ZCY; zyOpenInquiryFee does the same for ZY and KLJ.
	 */
	private Integer openInquiryFee = 0;
	private Integer zyOpenInquiryFee = 0;
	private final Integer usageUnAvail = 0;
	/**
	 * Starts at 0 through usageUnAvail. showDiscountInfo copies it into inquiryFee on every price
	 * refresh, so the fee pickers store their choice here to keep it.
	 */
	private Integer defaultInquiryFee = usageUnAvail;
	/**
	 * Set when the draft box returns a prescription, so afterPatientPrescriptionLoaded also copies
	 * the patient fields.
	 */
	private boolean updatePatientInfo = false;
	/**
	 * "Y" for a type switch by the user, whose match reply opens the adjust screen. Blank for
	 * loaded drugs of another type, whose reply replaces the list in place.
	 */
	private String checkDrugTypeMatch = "";
	private List<Medicine> recomDrugList;
	/**
	 * Adapter of the recommended-drug strip; it reads recomDrugList directly, so parseDrugs
	 * refills that list and then notifies.
	 */
	private DrugBuyAdapter recomAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        // The annotated view fields are used from here on, so the layout is set first.
        setContentView(R.layout.activity_prescription_add);

        // Holds the activity weakly, so messages from worker threads that arrive after the
        // activity is gone are dropped.
        handler = new MyHandler(PrescriptionAddActivity.this);
        // Local database for patients, actual patients and the draft cache.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", false, 4, new FinalDbUpdateListener());

        mImageDownLoader = new ImageDownLoader(context);

        // The listeners go on before the form gets text, so the setText calls below already fire
        // them; qtyET.setText later in onCreate recomputes the price when drugs came with the
        // launch.
        initInputTextWatch();
        pricesList = new ArrayList<String>();
        usageList = new ArrayList<String>();
        dosageList = new ArrayList<String>();
        takeWayList = new ArrayList<String>();
        actualPatientList = new ArrayList<>();
        guardianList = new ArrayList<>();
        recomDrugList = new ArrayList<Medicine>();
        defaultIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.drug_list_default);
        // All per-doctor settings below are keyed by the login name read
        // from this file.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Every per-doctor key below, and the doctor JSON, is looked up with this login name.
        doctorAccountNo = sharedata.getString("loginname", "");
        sortByEndTime = sharedata.getInt("sortByEndTime_" + doctorAccountNo, 0);
        /**
         * 默认诊疗费
         */
        String lastInquiryFee = sharedata.getString("inquiryFee_" + doctorAccountNo, "");
        // The saved fee counts only when no doctor settings exist: initDoctorSettingInfo returns
        // early in that case and otherwise overwrites inquiryFee with the setting.
        if (!TextUtils.isEmpty(lastInquiryFee)) {
            inquiryFee = lastInquiryFee;
        } else {
            inquiryFee = "0";
        }
        intent = getIntent();
        groupType = getIntent().getStringExtra("groupType");
        groupName = getIntent().getStringExtra("groupName");
        groupNo = getIntent().getStringExtra("groupNo");
        // 0 here leaves the choice to the doctor settings read a few lines later.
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

        // Runs after privateClinic is read, because a zero value is replaced by the doctor's
        // setting.
        initDoctorSettingInfo();

        // Drugs passed in at launch; a non-empty list posts message 4, which loads recommended
        // drugs for ZCY only.
        drugList = (ArrayList<Drug>) intent.getSerializableExtra("drugList");
        if (drugList == null) {
            drugList = new ArrayList<Drug>();
        } else if (drugList.size() > 0) {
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
        // drugType must come with the launch, since later code calls equals on it without a null
        // check. For ZY with no processingWay this maps -1 to 0 and calls
        // changeProcessingWay("汤剂"), whose price call returns early because qtyET is still empty.
        initProcessingWay();

        takeway = intent.getStringExtra("takeway");
        relatedOrderNo = intent.getStringExtra("relatedOrderNo");
        diagnosis = intent.getStringExtra("diagnosis");
        actualPatientId = intent.getStringExtra("actualPatientId");


        // diabetes and fuliao arrive only as extras here; both views show an empty string for
        // null.
        diabetes = intent.getStringExtra("diabetes");
        fuliao = intent.getStringExtra("fuliao");
        diabetesTV.setText(diabetes == null ? "" : diabetes);
        fuliaoSelectedTV.setText(fuliao == null ? "" : fuliao);

        // The key is spelled as the launching screens send it.
        selectDrugFirst = intent.getBooleanExtra("selectDrugFrist", false);
        unSelectPatient = intent.getBooleanExtra("unSelectPatient", false);
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        fullname = intent.getStringExtra("fullname");
        sex = intent.getStringExtra("sex");
        age = intent.getStringExtra("age");
        mobile = intent.getStringExtra("mobile");
        ageInfo = intent.getStringExtra("ageInfo");
        actualPatientStatus = intent.getIntExtra("actualPatientStatus", 0);

        // "无" counts as no diagnosis, so the diagnosis view stays empty and validation asks for
        // one.
        if (diagnosis == null || diagnosis.equals("无")) {
            diagnosis = "";
        }
        // Default dose count, changed below per drug type and privateClinic, then written into
        // qtyET at the end of the type setup.
        qty = "7";
        usage = "";
        dosage = "";

        // With a patient account, the local patient fills the form and LoadActualPatientThread
        // refreshes the actual patients; its messages 996 and 11 load the guardians and sync age
        // and sex.
        if (!TextUtils.isEmpty(patientAccountNo)) {
            unSelectPatient = false;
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


        // The three prescription extras are applied in order, so a later one overrides fields set
        // by an earlier one. latestPrescription copies only the patient fields; callPrescription
        // also loads drugs and dosing.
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

        // Loads drugs, dosing and advice but keeps the patient fields already set.
        Prescription callPrescriptionOnlyDrugs = (Prescription) intent.getSerializableExtra("callPrescriptionOnlyDrugs");
        if (callPrescriptionOnlyDrugs != null) {
            pp = callPrescriptionOnlyDrugs;
            initCallPrescriptionDrugInfo();
            initDoctorAdvise();
        }

        // Builds the grid after any prefill, so the adapter gets the final drugList and drugType.
        initGridView();

        recomAdapter = new DrugBuyAdapter(PrescriptionAddActivity.this, recomDrugList);
        recomDrugLV.setAdapter(recomAdapter);
        // Row taps do nothing; adding a drug and opening its details go through the listeners
        // DrugBuyAdapter sets on each row's views.
        recomDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });

        // View setup per type. ZCY hides the dose inputs and the type switch; KLJ offers a switch
        // to ZY; ZY with a positive processingWay shows processed forms with a dose count of 1;
        // plain ZY offers a switch to KLJ.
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
        // Herbal types drop the dose count to 1 for privateClinic 2. Non-herbal types hide the
        // usage, dosage and count rows and reset those texts.
        if (drugType.equals("ZY") || drugType.equals("KLJ")) {

            if (drugType.equals("KLJ")) {
                processingWayRL.setVisibility(View.GONE);
            }
            initInquiryFeeText("医事服务费", "(患者端单列展示)");

            if (privateClinic == 2) {
                qty = "1";
            }
            if (privateClinic == 1) {
                inquiryFee = "30";
            }
        } else {
            initInquiryFeeText("医事服务费", "(患者端单列展示)");
            // 其他类型的用法用量、剂量、数量置空
            usage = "";
            dosage = "";
            prescriptionName = "";
            qty = "1";

            processingWayRL.setVisibility(View.GONE);
            usageRL.setVisibility(View.GONE);
            dosageRL.setVisibility(View.GONE);
            qtyRL.setVisibility(View.GONE);
        }
        // Fires the qty watcher, which recomputes the price when drugs exist.
        qtyET.setText(qty);

        // The red asterisk marks the diagnosis as required.
        diagnosisLabTV.setText(SystemUtils.createSpannableString("诊断病名", "*", "#ED6A10", null));
        initDiagnosis();


        /**
         * 备注
         */
        memoLabTV.setText(SystemUtils.createSpannableString("处方备注", "(仅药房可见)", "#8E8E93", 13));

        // Starts with no discount; a price reply with discountJson can replace these values.
        discount = "";
        discountsArr = null;
        discountPrice = 0.0;
        discountLab = "不减免";
        discountTV.setText("不减免");
        oriPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // Decides whether the service-fee row shows, and sets inquiryFee from defaultInquiryFee.
        showDiscountInfo();

        if (drugType.equals("ZCY")) {
            prescriptionNameRL.setVisibility(View.VISIBLE);
        } else {
            prescriptionNameRL.setVisibility(View.GONE);
        }

        // privateClinic 2 strips the form down to drugs and dosing: the advice, discount, fee,
        // name and count rows are hidden.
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

        // The lookup lists load in the background; the frequency reply also posts message 26,
        // which reapplies the current takeway.
        new getTakeMedicineFrequencyThread().start();
        new GetUsageThread().start();
        new GetDosageThread().start();

        // dataJson is what GetPriceThread and the stock checks send, so it is rebuilt here from
        // the launch drugs.
        if (drugList != null && drugList.size() > 0) {
            drugQty = drugList.size();
            dataJson = JsonUtil.getDrugJson(drugList);
        }

        /**
         * 价格计算
         */
        calPrescriptionPrice();
        // Opened from the index, the patient button always shows.
        if (fromIndex.equals("Y")) {
            patientSelectedTV.setVisibility(View.VISIBLE);
        }

        // For privateClinic 2 the page opens the drug adjust screen at once under request 1.
        if (privateClinic == 2) {
            apInfoLl.setVisibility(View.GONE);
            discountRL.setVisibility(View.GONE);
            gotoAdjustPre("");
        }

        // Runs after the fee and discount rows have their visibility, which it depends on.
        showPriceAdjustLL();
        initFullname();
        // For assistants the name field stops taking typed input and becomes a tap target that
        // opens the patient list under request 51.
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
        // A server draft id loads that draft; showPreDraft "Y" makes afterGetDraft apply it
        // instead of only offering it.
        if (UtilString.isNotBlank(draftId)) {
            showPreDraft = "Y";
            showLoadingDialog("加载中");
            new GetPrescriptionDraftThread().start();
        } else {
            /**
             * 此处是复制处方,回显真实的姓名,年龄,和性别信息
             */
            if (fromPage != null && fromPage.equals("copyPre")) {
                // Copying a prescription shows the copied patient's identity and skips the local
                // draft.
                fullnameET.setText(fullname == null ? "" : fullname);
                ageET.setText(age == null ? "" : age);
                sexET.setText(sex == null ? "" : sex);
                showGuardianInfo();
            } else {
                // Without a server draft or a copy, the last local draft for this doctor, patient
                // and type restores the form.
                DraftCacheVO draftCacheVO = getDraftCacheVO();
                if (draftCacheVO != null) {

                    try {
                        JSONObject obj = new JSONObject(draftCacheVO.getDataJson());
                        initViewByJson(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        }

        // For ZCY each drug with a takeway, a frequency text and a positive amount gets its
        // expected days from the server.
        if (drugType != null && drugType.equals("ZCY")) {
            calDrugListUseDays();
        }


        // Registers the views for the large-font mode, then applies it.
        initBigFontViews();
        displayBigFont(true);

    }


    /**
     * The chosen patient comes back as "patientVO" under request 51.
     */
    private void gotoSelectPatient() {
        Intent intent = new Intent();
        intent.setClass(this, DoctorPrePatientsActivity.class);
        startActivityForResult(intent, 51);
    }


    /**
     * 姓名为空时回填患者姓名、年龄、性别
     */
    private void initFullname() {
        // Leaves text already in the name field untouched, so restored or typed names survive;
        // only a blank field takes the stored name, age and sex.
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
        // Doctor settings are a Gson-encoded Doctor stored under "doctor" plus the login name. A
        // parse error leaves doctor null and the method returns, keeping the earlier values.
        String doctor_json = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctor_json.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctor_json, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        if (doctor == null) {
            return;
        }

        // Only an unset (0) privateClinic takes the doctor's value, so a value from the launch
        // wins.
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
        if (UtilString.isBlank(defaultDiscountTitle)) {
            defaultDiscountTitle = "不减免";
        }
        // The fee setting is truncated to a whole number: 25.8 becomes 25 and inquiryFee "25". A
        // missing setting gives 0.
        defaultInquiryFee = doctor.getInquiryFee() == null ? null : (int) Double.valueOf(doctor.getInquiryFee()).doubleValue();
        if (defaultInquiryFee == null) {
            defaultInquiryFee = 0;
        }
        inquiryFee = defaultInquiryFee + "";
    }


    private void initProcessingWay() {

        // ZY without a processing way becomes decoction (0) and gets its views through
        // changeProcessingWay; KLJ is always set to 0 here.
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
        // The label is the title followed by a smaller grey hint.
        inquiryFeeTV.setText(SystemUtils.createSpannableString(title, hint, "#8E8E93", 13));
    }




	/**
	 * Each call pairs a view id with two text sizes and, for inputs, the widget kind. Clearing
	 * first keeps repeated calls from adding duplicates, and displayBigFont reads this list.
	 */
	private void initBigFontViews() {
		viewVOList.clear();
		genViewVO(R.id.tv_diagnosis_lab, 18, 14);
		genViewVO(R.id.tv_diagnosis, 18, 14);
		genViewVO(R.id.tv_change, 18, 13);
		genViewVO(R.id.tv_lab_adjust_drug, 18, 13);
		genViewVO(R.id.tv_lab_processing_way, 18, 14);
		genViewVO(R.id.tv_processing_way, 18, 14);
		genViewVO(R.id.tv_lab_qty, 18, 14);
		genViewVO(R.id.tv_lab_usage, 18, 14);
		genViewVO(R.id.tv_usage, 18, 14);
		genViewVO(R.id.tv_lab_dosage, 18, 14);
		genViewVO(R.id.tv_dosage, 18, 14);
		genViewVO(R.id.tv_usage_tip, 18, 14);
		genViewVO(R.id.tv_fuliao, 18, 14);
		genViewVO(R.id.tv_fuliao_selected, 18, 14);
		genViewVO(R.id.tv_process_lab, 18, 14);
		genViewVO(R.id.tv_process_charges_tips, 18, 14);
		genViewVO(R.id.tv_process_charges, 18, 15);
		genViewVO(R.id.tv_inquiry_fee_lab, 18, 14);
		genViewVO(R.id.tv_lab_doctor_advice, 18, 14);
		genViewVO(R.id.tv_doctor_advice, 18, 14);
		genViewVO(R.id.tv_usage_date_range_lab, 18, 14);
		genViewVO(R.id.tv_usage_date_range, 18, 14);
		genViewVO(R.id.tv_lab_memo, 18, 14);
		genViewVO(R.id.tv_memo, 18, 14);
		genViewVO(R.id.tv_lab_pre_name, 18, 14);
		genViewVO(R.id.tv_lab_inquiry_fee, 18, 14);
		genViewVO(R.id.tv_lab_discount, 18, 14);
		genViewVO(R.id.tv_discount, 18, 14);
		genViewVO(R.id.tv_chat, 18, 14);
		genViewVO(R.id.tv_unit, 18, 14);
		genViewVO(R.id.tv_lab_day_unit, 16, 14);
		genViewVO(R.id.tv_daily_take_times, 16, 14);
		genViewVO(R.id.tv_processing_unit, 16, 14);
		genViewVO(R.id.tv_lab_take_days, 16, 14);
		genViewVO(R.id.tv_take_days, 16, 15);
		genViewVO(R.id.tv_lab_day_per, 16, 14);
		genViewVO(R.id.ev_fullname, 18, 14, "editText");
		genViewVO(R.id.et_age, 18, 14, "editText");
		genViewVO(R.id.btn_sex, 18, 14, "button");
		genViewVO(R.id.et_qty, 18, 14, "editText");
		genViewVO(R.id.et_processing_times, 18, 14, "editText");
		genViewVO(R.id.et_drug_unit, 18, 14, "editText");
		genViewVO(R.id.et_prescription_name, 18, 14, "editText");
	}


	/**
	 * The fee row and the discount row share one container; the split line between them shows only
	 * with the discount row.
	 */
	private void showPriceAdjustLL() {
		if (discountRL.getVisibility() == View.VISIBLE
				|| inquiryFeeRL.getVisibility() == View.VISIBLE) {
			priceAdjustLL.setVisibility(View.VISIBLE);

			if (discountRL.getVisibility() == View.VISIBLE) {
				feeSplitLineV.setVisibility(View.VISIBLE);
			} else {
				feeSplitLineV.setVisibility(View.GONE);
			}
		} else {
			priceAdjustLL.setVisibility(View.GONE);
		}
	}


	/**
	 * Defaults for decoction: 1 dose a day, split into 2 takes, unless earlier values exist, and
	 * the processed-form rows are hidden. The decoct label comes from processing: "1" gives 代煎,
	 * any other value 自煎, blank 皆可.
	 */
	private void initZyViews() {
		if (UtilString.isBlank(takeTimesDaily)) {
			takeTimesDaily = "1";
		}
		if (UtilString.isBlank(takeQty)) {
			takeQty = "2";
		}
		processingWayRL.setVisibility(View.GONE);
		fuliaoRL.setVisibility(View.GONE);
		processChargesRL.setVisibility(View.GONE);
		processingTimesTV.setText(takeTimesDaily);
		dailyTakeTimesTV.setText("剂，每剂分");
		drugTimesTV.setText(takeQty);
		processingUnitTV.setText("次服用");

		usageTipTV.setVisibility(View.GONE);
		if (UtilString.isNotBlank(takeway)) {
			usageTV.setText(takeway);
		} else {
			usageTV.setText("口服");
		}
		if (UtilString.isNotBlank(processing)) {
			if (processing.equals("1")) {
				dosageTV.setText("代煎");
			} else {
				dosageTV.setText("自煎");
			}
		} else {
			dosageTV.setText("皆可");
		}
	}

	/**
	 * KLJ reuses the decoction setup, adds the one-bag note and hides the decoct row;
	 * processingWay 3 switches to the paste layout.
	 */
	private void initKLJViews() {
		initZyViews();
		processingUnitTV.setText("次服用(注:每次一包)");
		dosageRL.setVisibility(View.GONE);
		if (processingWay != null && processingWay.intValue() == 3) {
			intKLJGfView();
		}
	}


	/**
	 * Never clears the view, so a blank or "无" diagnosis leaves the previous text in place.
	 */
	private void initDiagnosis() {
		if (!UtilString.isBlank(diagnosis)&&!diagnosis.equals("无")) {
			diagnosisTV.setText(diagnosis);
		}
	}


	/**
	 * showDiscountInfo runs first and resets inquiryFee from defaultInquiryFee. With no discount
	 * and no discounted stock, the plain total shows with a trailing ".0" cut, so "128.0" shows as
	 * "128". Otherwise the total less discountPrice shows (100 minus 12.5 gives 87.5) and the
	 * struck-through price appears.
	 */
	private void initDiscountPrice() {		
		showDiscountInfo();
		if (discountPrice == null || discountPrice < 0) {
			discountPrice = 0d;
		}
		if (usedDiscountQty<=0&&!(discountPrice > 0)) {
			oriPriceTV.setVisibility(View.GONE);
			String price = "" + totalPrice;	
			if (price != null && price.endsWith(".0")) {
				price = price.substring(0, price.indexOf(".0"));
			}
			totalPriceTV.setText("药费合计：" + price + "元");
		} else {
			try {
				String dis=""
						+ NumberUtils.numberFormat(
								Double.valueOf(totalPrice) - discountPrice, 2);
				if (dis != null && dis.endsWith(".0")) {
					dis = dis.substring(0, dis.indexOf(".0"));
				}
				String fee = "药费合计：" + dis + "元";
				totalPriceTV.setText(fee);
			} catch (Exception e) {
			}

			oriPriceTV.setVisibility(View.VISIBLE);
			// oriDrugPrice is used only when discounted stock was applied; a plain discount shows
			// the undiscounted total instead.
			if (usedDiscountQty>0&&UtilString.isNotBlank(oriDrugPrice)) {
				oriPriceTV.setText("¥" + oriDrugPrice);
			} else {
				oriPriceTV.setText("¥" + totalPrice);
			}
			discountTV.setText(discountLab);
		}

	}




	/**
	 * Returns the first stored patient for the account, or null when the account is empty, nothing
	 * matches or the query fails.
	 */
	private Patient getPatientFromLocal() {
		if (TextUtils.isEmpty(patientAccountNo)) {
			return null;
		}
		try {
			// quotes are doubled so the account number stays inside the SQL literal
			List<Patient> patientList = finalDb.findAllByWhere(Patient.class,
					"accountNo='" + patientAccountNo.replace("'", "''") + "'");
			if (patientList != null && patientList.size() > 0) {
				return patientList.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}


	/**
	 * isFaltCall true copies only the patient fields from pp; false also loads drugs and dosing.
	 * Both then refresh the patient views and the advice text.
	 */
	private void initPrescription(boolean isFaltCall) {
		if (pp != null) {
			patientAccountNo = pp.getPatientAccountNo();
			mobile = pp.getMobile();
			fullname = pp.getFullname();
			sex = pp.getSex();
			age = pp.getAge();
			ageInfo = pp.getAgeInfo();
			diagnosis = pp.getDiagnosis();
			usageDateRange = pp.getUsageDateRange();
			if (!isFaltCall) {
				initCallPrescriptionDrugInfo();
			}

		}
		initActualPatientView();
		initDoctorAdvise();
	}


	/**
	 * Joins take time and advice with a comma: "饭后" and "忌辛辣" give "饭后,忌辛辣". With no advice the
	 * result keeps the trailing comma, "饭后,".
	 */
	private void initDoctorAdvise() {
		String doctorTip = "";
		if (!UtilString.isBlank(takeMedicineTime)) {
			doctorTip += takeMedicineTime;
		}
		if (!UtilString.isBlank(doctorTip)) {
			doctorTip += ",";
		}
		if (!UtilString.isBlank(doctorAdvice)) {
			doctorTip += doctorAdvice;
		}
		doctorAdviceTV.setText(doctorTip);
	}

	/**
	 * Builds doctorAdvice from the two advice parts returned by DoctorAdviceActivity and puts the
	 * take time in front. Take time "饭后", advices "A" and otherAdvices "B" give "饭后,A,B".
	 */
	private void initDoctorAdviceView() {
		String comma = "";
		if (!TextUtils.isEmpty(advices)) {
			comma = ",";
		}

		doctorAdvice = advices + comma + otherAdvices;

		if (takeMedicineTime == null) {
			takeMedicineTime = "";
		}
		String doctorTip = takeMedicineTime;
		if (!UtilString.isBlank(doctorTip)) {
			doctorTip += ",";
		}
		doctorTip += doctorAdvice;
		doctorAdviceTV.setText(doctorTip);
	}

	/**
	 * 呼叫进入
	 * */
	private void initCallPrescriptionDrugInfo() {
		// Takes the type, processing way and drugs from pp; drugList is replaced by pp's item
		// list.
		drugType = pp.getDrugType();
		processingWay = pp.getProcessingWay();
		initProcessingWay();
		usage = pp.getUsage();
		dosage = pp.getDosage();
		qty = "" + pp.getQty();
		drugList = pp.getItems();

		if (drugList != null && drugList.size() > 0) {
			// A positive sale price replaces the unit price, so the price request uses what the
			// drug sold for.
			for (Drug drug : drugList) {
				if (drug.getSalePrice() != null && drug.getSalePrice() > 0) {
					drug.setUnitPrice(drug.getSalePrice());
				}
			}
		}

		takeMedicineTime = pp.getTakeMedicineTime();
		doctorAdvice = pp.getDoctorAdvice();
		usageDateRange = pp.getUsageDateRange();

		// advices mirrors doctorAdvice so the advice editor opens with the copied text.
		advices = pp.getDoctorAdvice();
		takeway = pp.getTakeway();

		processing = pp.getProcessing();
		takeTimesDaily = pp.getTakeTimesDaily();
		takeQty = pp.getTakeQty();
		takeUnit = pp.getTakeUnit();
		// Message 4 loads recommended drugs when the copied type is ZCY.
		handler.sendEmptyMessage(4);
	}

	
	
	/**
	 * Attaches the listeners that keep the text fields in step with the state fields and the
	 * price.
	 */
	private void initInputTextWatch() {

		fullnameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the name field asks the server for a matching draft; unless showPreDraft
				// was set to "Y" earlier, the reply only shows the banner. dispatchTouchEvent
				// clears focus on each touch-down, so this fires when a touch begins while the
				// name field has focus.
				if (!hasFocus) {
					fullname = fullnameET.getText().toString();
					if (UtilString.isNotBlank(fullname)) {
						new GetPrescriptionDraftThread().start();
					}
				}
			}
		});

		qtyET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-number, including an empty field, becomes 0. For ZY and KLJ,
				// calPrescriptionPrice reads qtyET again, so an empty field stops the request
				// there.
				Integer iQty = null;
				try {
					iQty = Integer.parseInt(s.toString());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				if (iQty == null) {
					iQty = 0;
				}
				qty = "" + iQty;
				if (drugList != null && drugList.size() > 0) {
					Log.e("calPrescriptionPrice==", "cal==8");
					calPrescriptionPrice();
				}
			}
		});
		
		processingTimesTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Blank text is ignored, so clearing the field keeps the last value until new
				// digits arrive.
				if (!UtilString.isBlank(s.toString())) {
					Integer iQty = null;
					try {
						iQty = Integer.parseInt(s.toString());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (iQty == null) {
						iQty = 0;
					}
					takeTimesDaily = "" + iQty;
					if (drugList != null && drugList.size() > 0) {
						Log.e("calPrescriptionPrice==", "cal==9");
						calPrescriptionPrice();
					}
				}

			}
		});

		drugTimesTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Handled like the daily count: blank is ignored, a non-number becomes 0, then the
				// price is recomputed.
				if (!UtilString.isBlank(s.toString())) {
					Integer iQty = null;
					try {
						iQty = Integer.parseInt(s.toString());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (iQty == null) {
						iQty = 0;
					}
					takeQty = "" + iQty;
					if (drugList != null && drugList.size() > 0) {
						Log.e("calPrescriptionPrice==", "cal==10");
						calPrescriptionPrice();
					}
				}
			}
		});

		ageET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each keystroke re-evaluates whether the guardian row shows.
				age = s.toString();
				showGuardianInfo();
			}
		});
	}


	/**
	 * Creates a fresh adapter on the current drugList and drugType; passing the handler lets the
	 * adapter post messages to MyHandler. The add button shows only for an empty list.
	 */
	private void initGridView() {
		drugSelectedAdapter = new DrugSelectedGridAdapter(this, drugList,
				drugType, false, true, privateClinic, handler);
		drugsGV.setAdapter(drugSelectedAdapter);
		if (drugList != null && drugList.size() > 0) {
			drugListRL.setVisibility(View.VISIBLE);
			drugAddRL.setVisibility(View.GONE);

			resetGridHeight();

		} else {
			drugListRL.setVisibility(View.GONE);
			drugAddRL.setVisibility(View.VISIBLE);
		}

	}


	/**
	 * Sums one measured item per grid row: two columns for ZY and KLJ, one otherwise. With 5
	 * herbal drugs the loop measures items 0, 2 and 4, three rows. Below KitKat fixed heights of
	 * 50 or 425 per row replace the measuring.
	 */
	private void resetGridHeight() {

		int xiangshu = 1;
		if (drugType.equals("ZY")||drugType.equals("KLJ")) {
			xiangshu = 2;
		}

		drugsGV.setNumColumns(xiangshu);
		int totalHeight = 0;
		for (int i = 0; i < drugSelectedAdapter.getCount(); i += xiangshu) {
			// 获取gridview的每一个item
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
			 if (listItem != null) {
			// measure(0, 0) asks for the item's unconstrained size.
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
			// 获取item的高度
            }
			} else {
				if (drugType.equals("ZY")||drugType.equals("KLJ")) {
				totalHeight += 50;
				} else {
					totalHeight += 425;
				}
			}
		}
		ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
		params.height = totalHeight;
		// The cast requires the grid's layout params to support margins.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
		mlp.setMargins(10, 0, 10, 0);
		drugsGV.setLayoutParams(params);
	}


	@Override
	public void onResume() {
		super.onResume();

		// Herbal types reload the frequency, unit and takeway lists on every resume, in addition
		// to the load in onCreate.
		if (drugType != null
				&& (drugType.equals("ZY") || drugType.equals("KLJ"))) {
			new getTakeMedicineFrequencyThread().start();
		}

	}


	/**
	 * With unit 岁, an age of 14 or below or 70 or above shows the guardian row: "14" and "70" show
	 * it, "15" hides it. Non-numeric ages and other units hide it.
	 */
	private void showGuardianInfo() {
		if (UtilString.isBlank(ageUnit)) {
			ageUnit = "岁";
		}
		boolean shouldShowGuardianInfo = false;
		if (ageUnit.equals("岁")) {
			Integer iAge = 0;
			try {
				if (UtilString.isNotBlank(age)) {
					iAge = Integer.valueOf(age);
					if (iAge <= 14 || iAge >= 70) {
						shouldShowGuardianInfo = true;
					}
				}
			} catch (Exception e) {

			}
		}

		if (shouldShowGuardianInfo) {
			guardianLL.setVisibility(View.VISIBLE);
		} else {
			guardianLL.setVisibility(View.GONE);
		}

	}


	/**
	 * Message 997 after the guardians load: the guardian picker shows only when guardians exist,
	 * then the guardian fields are refilled.
	 */
	private void afterLoadGuardians() {
		if (guardianList.size() <= 0) {
			guardianSelectRL.setVisibility(View.GONE);
		} else {
			guardianSelectRL.setVisibility(View.VISIBLE);
		}
		initGuardianInfo();
	}


    /**
     * Clears the guardian fields, then takes the guardian of the actual patient whose id equals
     * actualPatientId. When that patient has a guardianId but no guardian object, the name is
     * looked up in guardianList; with no actualPatientId nothing is filled.
     */
    private void initGuardianInfo(){
        guardianId = "";
        guardianFullname = "";
        guardianFullnameET.setText(guardianFullname);
        guardianRelation = "";
        relationET.setText("");
        boolean find = false;
        if( actualPatientList.size() > 0){
            for( ActualPatient o : actualPatientList ){
                if( UtilString.isBlank(actualPatientId) || !actualPatientId.equals(o.getActualPatientId().toString()) ){
                    continue;
                }
                guardianId = o.getGuardianId() != null ? "" + o.getGuardianId() : "";
                if( o.getGuardian() != null ){
                    guardianFullname = o.getGuardian().getFullName();
                    guardianFullnameET.setText(guardianFullname);
                    guardianRelation = "" + o.getGuardian().getRelation();
                    relationName = o.getGuardian().getRelationName();
                    relationET.setText(relationName);
                    find = true;
                }
                break;
            }
        }
        if( !find ){
            if( UtilString.isNotBlank(guardianId) ){
                if( guardianList.size() > 0 ){
                    for( Guardian g : guardianList ){
                        if( guardianId.equals("" + g.getGuardianId()) ){
                            guardianFullname = g.getFullName();
                            guardianFullnameET.setText(guardianFullname);
                            break;
                        }
                    }
                }
            }
        }
    }


	/**
	 * The target names come from message 998, posted after choosing "新增就诊人" or "新增监护人".
	 */
	private void showSoftInput(String target){
        if( target.equals("actualPatient") ){
            showKeyboard(fullnameET);
        }else if( target.equals("guardian") ){
            showKeyboard(guardianFullnameET);
        }
    }


    public void showKeyboard(View view){
        if( view == null ){
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }


	/**
	 * Message 34, a prescription chosen from history. With updatePatientInfo the patient and
	 * dosing fields are copied and message 36 is queued, so initPatientInfoView runs after this
	 * method finishes. The drugs then replace the list; the same type leads to ZCY day checks or a
	 * ZY stock check, another type to a match request against the current type.
	 */
	private void afterPatientPrescriptionLoaded(String result){
		try {
			if(result != null && result.length() > 0){
				Log.e("获取患者处方药品明细返回值", "length=" + result.length());
				JSONObject jsonObject = new JSONObject(result);
				String errorCode = jsonObject.getString("errorCode");
				if(errorCode != null && errorCode.equals("ACK")){
					JSONObject prescriptionJObj = jsonObject.getJSONObject("patientPrescription");
                    if( updatePatientInfo ){
                        if( prescriptionJObj.has("patientAccountNo") ) {
                            patientAccountNo = prescriptionJObj.getString("patientAccountNo");
                        }
                        if( UtilString.isNotBlank(patientAccountNo) ){
                            unSelectPatient = false;
                        }
                        if( prescriptionJObj.has("patientName") ){
                            fullname = prescriptionJObj.getString("patientName");
                        }
                        if( prescriptionJObj.has("mobile") ){
                            mobile = prescriptionJObj.getString("mobile");
                        }
                        if( prescriptionJObj.has("sex") ){
                            sex = prescriptionJObj.getString("sex");
                        }
                        if( prescriptionJObj.has("age") ){
                            age = prescriptionJObj.getString("age");
                        }
                        if( prescriptionJObj.has("diagnosis") ){
                            diagnosis = prescriptionJObj.getString("diagnosis");
                        }
                        diabetes = JsonUtil.getJsonStr(prescriptionJObj, "diabetes");
                        fuliao = JsonUtil.getJsonStr(prescriptionJObj, "fuliao");
                        qty = JsonUtil.getJsonStr(prescriptionJObj, "qty");
                        takeway = JsonUtil.getJsonStr(prescriptionJObj, "takeway");
                        takeTimesDaily = JsonUtil.getJsonStr(prescriptionJObj, "takeTimesDaily");
                        takeQty = JsonUtil.getJsonStr(prescriptionJObj, "takeQty");
                        processing = JsonUtil.getJsonStr(prescriptionJObj, "processing");
                        processingUnit = JsonUtil.getJsonStr(prescriptionJObj, "processingUnit");
                        takeUnit = JsonUtil.getJsonStr(prescriptionJObj, "takeUnit");
                        takeMedicineTime = JsonUtil.getJsonStr(prescriptionJObj, "takeMedicineTime");
                        // advices follows doctorAdvice so the advice editor opens with the loaded
                        // text.
                        advices = doctorAdvice = JsonUtil.getJsonStr(prescriptionJObj, "doctorAdvice");
                        handler.sendEmptyMessage(36);
                    }
					JSONArray jsonArray = prescriptionJObj.getJSONArray("items");
                    ArrayList<Drug> dataList = new ArrayList<>();
                    if( jsonArray != null && jsonArray.length() > 0 ){
                        for( int i=0;i<jsonArray.length(); i++ ){
                            JSONObject jobj = jsonArray.getJSONObject(i);
                            parseDrug(dataList, jobj);
                        }
                    }
                    if( dataList.size() > 0 ){
                        resetDrugData(dataList);
                        String prescriptionType = prescriptionJObj.getString("drugType");
                        if( prescriptionType.equals(drugType) ){
                            if( drugType.equals("ZCY") ){
                                callDrugUsedDays();
                            }else{
                                // Blank checkStockZY makes the stock reply replace the list
                                // instead of going to the preview.
                                checkStockZY = "";
                                new checkDrugStockAvailThread().start();
                            }
                        }else{
                            //需要切换药品
                            checkDrugTypeMatch = "";
                            // Blank checkDrugTypeMatch makes the match reply replace the list in
                            // place; the type on screen is the target.
                            toDrugTypeForCall = drugType;
                            new checkDrugTypeMatchForCallThread().start();
                        }
                    }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Every list refresh from a server reply comes through here. dataJson, list, count, summary,
	 * grid and price are updated in that order, so the price request sends the new list.
	 */
	private void resetDrugData(List<Drug> dataList){
		//刷新处方流程，重新计算药品总价等
        dataJson = JsonUtil.getDrugJson(dataList);
		drugList.clear();
		drugList.addAll(dataList);
		drugSelectedAdapter.notifyDataSetChanged();
		drugQty = drugList.size();
		initSummary();
		initGridView();
		Log.e("calPrescriptionPrice==", "cal==11");
		calPrescriptionPrice();
	}


	/**
	 * Message 37. With blank checkStockZY the reply's dataJson replaces the list. With "Y" (the
	 * confirm tap) sold-out names open a blocking dialog, and otherwise the form goes on to
	 * toPrescriptionConfirmView. A non-ACK reply toasts its errorMsg; a reply that fails to parse
	 * toasts "系统异常".
	 */
	private void afterCheckStockAvail(String result){
		String errorMsg = "系统异常";
		try {
			Log.e("检查",result);
			JSONObject jsonObject = new JSONObject(result);
			String errorCode = jsonObject.getString("errorCode");
			if(errorCode != null && errorCode.equals("ACK")){
                String outDrugs = jsonObject.getString("outDrugs");
			    if( UtilString.isBlank(checkStockZY) ){
                    //刷新处方流程，重新计算药品总价等
                    ArrayList<Drug> dataList = new ArrayList<>();
                    JSONArray jsonArray = jsonObject.getJSONArray("dataJson");
                    if( jsonArray != null && jsonArray.length() > 0 ){
                        for( int i=0;i<jsonArray.length(); i++ ){
                            JSONObject jobj = jsonArray.getJSONObject(i);
                            parseDrug(dataList, jobj);
                        }
                    }
                    resetDrugData(dataList);
                }else{
			        if( UtilString.isNotBlank(outDrugs) ) {
                        String msg = outDrugs + " 已售罄，请调整用药方案。";
                        forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.rl_confirm_btn:
                                        forceDialog.dismiss();
                                        break;
                                }
                            }
                        });
                        forceDialog.show();
                        return;
                    }else{
                        toPrescriptionConfirmView();
                    }
                }
				return;
			}else{
				errorMsg = jsonObject.getString("errorMsg");
			}
		} catch (Exception e) {

		}
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}


	/**
	 * Message 35, a common prescription from the draft box. The drugs are handled as in
	 * afterPatientPrescriptionLoaded, without copying patient fields.
	 */
	private void afterPrescriptionDetailLoaded(String result) {
		Log.e("获取医生常用方药品明细返回值", result);
		try {
			JSONObject jsonObject = new JSONObject(result);
			String errorCode = jsonObject.getString("errorCode");
			if(errorCode != null && errorCode.equals("ACK")){
				JSONObject prescriptionJObj = jsonObject.getJSONObject("prescription");
				JSONArray jsonArray = prescriptionJObj.getJSONArray("items");
                ArrayList<Drug> dataList = new ArrayList<>();
                if( jsonArray != null && jsonArray.length() > 0 ){
                    for( int i=0;i<jsonArray.length(); i++ ){
                        JSONObject jobj = jsonArray.getJSONObject(i);
                        parseDrug(dataList, jobj);
                    }
                }
                if( dataList.size() > 0 ){
                    resetDrugData(dataList);
                    String prescriptionType = prescriptionJObj.getString("drugType");
                    if( prescriptionType.equals(drugType) ){
                        if( drugType.equals("ZCY") ){
                            callDrugUsedDays();
                        }else{
                            checkStockZY = "";
                            new checkDrugStockAvailThread().start();
                        }
                    }else{
                        //需要切换药品
                        checkDrugTypeMatch = "";
                        toDrugTypeForCall = drugType;
                        new checkDrugTypeMatchForCallThread().start();
                    }
                }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * Builds one Drug from a server item; an exception drops only that item.
     */
    private void parseDrug(ArrayList<Drug> dataList, JSONObject jsonObject){
	    try{
            Drug o = new Drug();
            o.setItemId(JsonUtil.getJsonInt(jsonObject, "itemId"));
            o.setDrugId(JsonUtil.getJsonStr(jsonObject, "drugId"));
            o.setPrescriptionId(JsonUtil.getJsonLong(jsonObject, "prescriptionId"));
            o.setDrugType(JsonUtil.getJsonStr(jsonObject, "drugType"));
            o.setReturnType(JsonUtil.getJsonInt(jsonObject, "returnType"));
            o.setDrugNum(JsonUtil.getJsonInt(jsonObject, "drugNum"));
            o.setKljChangeRate(JsonUtil.getJsonDouble(jsonObject, "kljChangeRate"));
            o.setSpec(JsonUtil.getJsonStr(jsonObject, "spec"));
            o.setUnit(JsonUtil.getJsonStr(jsonObject, "unit"));
            o.setSupplier(JsonUtil.getJsonStr(jsonObject, "supplier"));
            o.setDrugName(JsonUtil.getJsonStr(jsonObject, "drugName"));
            // Falls back to the "name" key when "drugName" is blank.
            if( UtilString.isBlank(o.getDrugName()) ){
                o.setDrugName(JsonUtil.getJsonStr(jsonObject, "name"));
            }
            // KLJ items with a spec get an empty opt; other items keep their opt or get "常规".
            if( drugType.equals("KLJ") && jsonObject.has("spec") ){
                o.setOpt("");
            }else{
                if( jsonObject.has("opt") && !("").equals(jsonObject.getString("opt")) ){
                    o.setOpt(JsonUtil.getJsonStr(jsonObject, "opt"));
                }else{
                    o.setOpt("常规");
                }
            }
            o.setQty(JsonUtil.getJsonInt(jsonObject, "qty"));
            o.setTakeUnit(JsonUtil.getJsonStr(jsonObject, "takeUnit"));
            // The unit price is kept to three decimals through NumberUtils.numberFormat.
            o.setUnitPrice(NumberUtils.numberFormat(JsonUtil.getJsonDouble(jsonObject, "unitPrice"), 3));
            o.setTakeway(JsonUtil.getJsonStr(jsonObject, "takeway"));
            o.setTakeTimes(JsonUtil.getJsonDouble(jsonObject, "takeTimes"));
            String specialUsageJson = JsonUtil.getJsonStr(jsonObject, "specialUsage");
            if( UtilString.isNotBlank(specialUsageJson) ){
                // Full-width commas are normalised first, so "每日3次，每次2片" splits into usage "每日3次"
                // and dosage "每次2片". takeTimes is parsed from the text only when the item had
                // none.
                specialUsageJson = specialUsageJson.replaceAll("，", ",");
                o.setSpecialUsage(specialUsageJson);
                if( o.getTakeTimes() == null ){
                    o.setTakeTimes(JsonUtil.parseTakeTimes(specialUsageJson));
                }
                if( UtilString.isNotBlank(specialUsageJson) ){
                    String[] arr = specialUsageJson.split(",");
                    if( arr != null && arr.length >= 2 ){
                        o.setUsage(arr[0]);
                        o.setDosage(arr[1]);
                    }
                }
            }else{
                // The Drug is new at this point, so these calls turn its three usage fields into
                // empty strings rather than blanks.
                if( UtilString.isBlank(o.getSpecialUsage()) ){
                    o.setSpecialUsage("");
                }
                if( UtilString.isBlank(o.getUsage()) ){
                    o.setUsage("");
                }
                if( UtilString.isBlank(o.getDosage()) ){
                    o.setDosage("");
                }
            }
            o.setPar(JsonUtil.getJsonInt(jsonObject, "par"));
            o.setMatched(JsonUtil.getJsonInt(jsonObject, "matched"));
            o.setStockQty(JsonUtil.getJsonInt(jsonObject, "stockQty"));
            dataList.add(o);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Recommended drugs exist only for ZCY; the thread answers with message 90 or 91.
     */
    private void showDeptRecommendDrugs(){
		if( drugType.equals("ZCY") ){
			new loadCyDrugsThread().start();
		}
	}


	//打开药品说明对话页
	private void gotoDrugInfo(String drugId) {
        // Opens the drug's instruction page with all actions hidden.
        Intent intent = new Intent();
        intent.setClass(context, DrugInstructionActivity.class);
        intent.putExtra("drugId", drugId);
        intent.putExtra("privateClinic", privateClinic);
        intent.putExtra("hideOpt", "hideAll");
        intent.putExtra("fromPage", "store");
		startActivity(intent);
	}


	/**
	 * Shows a fixed toast for message 222.
	 */
	private void showExceedBuyLimit(int MaxNum){
		Toast.makeText(context, "超过限购数量", Toast.LENGTH_SHORT).show();
	}


	/**
	 * Message 2 passes the price reply's "result" as msgFor. "inquiryFeeExceed" opens a dialog
	 * whose confirm clears the fee and opens the custom fee input; anything else toasts the
	 * message, and a blank message shows nothing.
	 */
	private void showMsg(String msg, String msgFor){
		if( UtilString.isBlank(msg) ){
			return;
		}
		if(msgFor != null && msgFor.equals("inquiryFeeExceed")){
			forceDialog = new DialogMsgOpt(context , msg, "确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.rl_confirm_btn:
							forceDialog.dismiss();
                            inquiryFee = "";
                            inquiryFeeLabTV.setText("");
                            showInquiryFeeInput();
							break;
					}
				}
			});
			forceDialog.show();
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}


	private void refreshListImg(){
		recomAdapter.notifyDataSetChanged();
	}


	private void hideRecommendDrug(){
		recomDrugRL.setVisibility(View.GONE);
	}


    /**
     * Message 215, the reply of both match threads. Each item needs drugId, drugName, matched and
     * qty, or parsing fails and the toast reports that the switch failed. Blank checkDrugTypeMatch
     * replaces the list; "Y" opens the ZY adjust screen under request 2 with the converted list,
     * and that result performs the switch.
     */
    private void afterCheckDrugType(String result){
        String errorMsg = "药品类型切换失败";
        try {
            JSONObject jsonObject = new JSONObject(result);
            String errorCode = jsonObject.getString("errorCode");
            if (errorCode != null && errorCode.equals("ACK")) {
                String drugJson = jsonObject.getString("dataJson");
                String outDrugs = jsonObject.getString("outDrugs");
                ArrayList<Drug> dataList = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(drugJson);
                if( jsonArray.length() > 0 ) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject_drug = jsonArray.getJSONObject(i);
                        Drug o = new Drug();
                        o.setDrugId(jsonObject_drug.getString("drugId"));
                        o.setDrugName(jsonObject_drug.getString("drugName"));
                        if( jsonObject_drug.has("kljChangeRate") ){
                            o.setKljChangeRate(jsonObject_drug.getDouble("kljChangeRate"));
                        }
                        if (jsonObject_drug.has("opt")) {
                            o.setOpt(jsonObject_drug.getString("opt"));
                        }
                        o.setMatched(jsonObject_drug.getInt("matched"));
                        o.setQty(jsonObject_drug.getInt("qty"));
                        if( jsonObject_drug.has("unitPrice") ){
                            o.setUnitPrice(jsonObject_drug.getDouble("unitPrice"));
                        }
                        if( jsonObject_drug.has("unit") ){
                            o.setUnit(jsonObject_drug.getString("unit"));
                        }
                        if( jsonObject_drug.has("takeway") ){
                            o.setTakeway(jsonObject_drug.getString("takeway"));
                        }
                        dataList.add(o);
                    }
                }
                if( UtilString.isBlank(checkDrugTypeMatch) ){
                    resetDrugData(dataList);
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("fromPage", "changeDrugType");
                    intent.putExtra("drugType", toDrugType);
                    intent.putExtra("isNew", true);
                    intent.putExtra("addCommon", false);
                    intent.putExtra("patientAccountNo", patientAccountNo);
                    intent.putExtra("drugJsonStr", drugJson);
                    intent.putExtra("outDrugs", outDrugs);
                    intent.putExtra("list", dataList);
                    // Going from KLJ to ZY starts as decoction (0); other switches keep the
                    // current processing way.
                    if( toDrugType != null && drugType.equals("KLJ") && toDrugType.equals("ZY") ){
                        intent.putExtra("processingWay", 0);
                    }else{
                        intent.putExtra("processingWay", processingWay);
                    }
                    intent.setClass(this, PrescribeAdjustZYV2Activity.class);
                    startActivityForResult(intent, 2);
                }
                return;
            } else {
                errorMsg = jsonObject.getString("errorMsg");
            }
        } catch (Exception e) {

        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }


    /**
     * A blank drugId picks the prescription-wide takeway using the launch intent; a drug id opens
     * the grid picker for that drug. Both return under request 23 to afterSelectTakeway.
     */
    private void popupTakewayDialog(String drugId){
        currentDrugId = drugId;
        if( UtilString.isBlank(currentDrugId) ){
            intent.putStringArrayListExtra("list", takeWayList);
            intent.setClass(PrescriptionAddActivity.this, BottomSelectDialogActivity.class);
            startActivityForResult(intent, 23);
        }else{
            Intent intent = new Intent();
            intent.putStringArrayListExtra("list", takeWayList);
            intent.setClass(context, BottomGridViewSelectActivity.class);
            startActivityForResult(intent, 23);
        }
    }


    /**
     * Request 24 writes the chosen unit onto the drug in currentDrugId.
     */
    private void popupTakeUnitDialog(String drugId){
        currentDrugId = drugId;
        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", takeUnitItems);
        intent.setClass(context, BottomGridViewSelectActivity.class);
        startActivityForResult(intent, 24);
    }

	/**
	 * After request 31 processingLab may read "推荐代煎,<unit>"; its two parts preselect the picker.
	 */
	private void popupProcessingDialog() {
		Intent intent = new Intent();
		intent.setClass(context, BottomProcessingSelectActivity.class);
		if(UtilString.isNotBlank(processingLab)){
			java.lang.String[] tempArr=processingLab.split(",");
			if(tempArr.length>=1){
				intent.putExtra("processing", tempArr[0]);
			}
			if(tempArr.length>1){
				intent.putExtra("usage", tempArr[1]);
			}
		}
		startActivityForResult(intent, 31);
	}



	private void popupDiabeteDialog() {
		Intent intent = new Intent();
		intent.setClass(context, BottomSelectOptionActivity.class);
		intent.putExtra("processing", diabetes);
		intent.putExtra("title", "请选择患者有无糖尿病");
		intent.putExtra("tips", "糖尿病患者仅能使用代糖类辅料,药房将根据该信息调配辅料。");
		startActivityForResult(intent, 32);
	}


	/**
	 * A dialog that is already showing blocks a second one. deleteDrugId keeps the id for the
	 * callback: the rl_confirm button removes the drug, while the rl_cancel button keeps it with
	 * quantity 1.
	 */
	private void confirmDeleteDrug(java.lang.String drugId,java.lang.String drugName) {
		if (existDialog == null || !existDialog.isShowing()) {
			deleteDrugId=drugId;
			existDialog = new DialogSelect(
					context, "确定删除"+drugName+"吗？", "", "确定",
					"取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
								case R.id.rl_cancel:
									existDialog.dismiss();
									deleteDrug(deleteDrugId,1);
									break;
								case R.id.rl_confirm:
									existDialog.dismiss();
									deleteDrug(deleteDrugId,0);
									break;
								default:
									break;
							}

						}
					});
			existDialog.show();
		}
	}


	/**
	 * qty 0 drops every entry with the id; any other qty is written onto the matching entry. The
	 * list is replaced in place, then price and usage days are refreshed through refreshDrugQty.
	 */
	private void deleteDrug(java.lang.String drugId, int qty) {
		List<Drug> tempData=new ArrayList<>();
		for (Drug drug : drugList) {
			if (drug.getDrugId().equals(drugId)) {
				if(qty==0){
					continue;
				}else{
					drug.setQty(qty);
					tempData.add(drug);
				}
			}else{
				tempData.add(drug);
			}
		}
		drugList.clear();
		drugList.addAll(tempData);
		drugQty = drugList.size();
		initSummary();
		initGridView();
		refreshDrugQty(drugId);
	}


	/**
	 * Passing "" only notifies the grid; the price is then recomputed and the named drug's usage
	 * rechecked, which may request its days.
	 */
	private void refreshDrugQty(java.lang.String drugId) {

		refreshDrugSelectedGrid("");
		dataJson = JsonUtil.getDrugJson(drugList);
		Log.e( "calPrescriptionPrice==","cal==12");
		calPrescriptionPrice();

		if (UtilString.isNotBlank(drugId)) {
			for (Drug drug : drugList) {
				if (drugId.equals(drug.getDrugId())) {
					checkDrugInputError( drug);
				}

			}

		}

	}


	private void checkDrugStockError(java.lang.String errorMsg) {
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}


	/**
	 * Message 15 after checkDrugStockThread set stockQty to 0 on the sold-out drugs; the grid is
	 * refreshed before the dialog shows.
	 */
	private void hasDrugOutOfStock(java.lang.String errorMsg) {
		drugSelectedAdapter.notifyDataSetChanged();
		forceDialog = new DialogMsgOpt(context, errorMsg, "确定",
				new View.OnClickListener() {
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_confirm_btn:
								forceDialog.dismiss();
								break;
							default:
								break;
						}
					}
				});
		forceDialog.show();
	}


	/**
	 * With an id, rechecks that drug's input before notifying; without one, only notifies.
	 */
	private void refreshDrugSelectedGrid(java.lang.String drugId) {
		if (UtilString.isNotBlank(drugId)) {
			if(drugList!=null){
				for (Drug drug : drugList) {
					if (drug.getDrugId().equals(drugId)) {
						checkDrugInputError( drug);
						drugSelectedAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
		} else {
			drugSelectedAdapter.notifyDataSetChanged();
		}
	}


	/**
	 * Message 11, sent at the end of both the actual-patient and the guardian thread. It stops
	 * when an actual patient is already chosen or no local patient exists.
	 */
	private void afterLoadActualPatient() {
		try {
			if (UtilString.isNotBlank(actualPatientId)
					|| patient == null) {
				return;
			}
			ActualPatient selectedActualPatient = null;
			if (actualPatientList != null && actualPatientList.size() > 0) {
				for (ActualPatient actual : actualPatientList) {
					if (actual.getActualPatientId() == null) {
						continue;
					}
					if (!UtilString.isBlank(actualPatientId)
							&& selectedActualPatient == null
							&& actualPatientId.equals(actual
							.getActualPatientId().toString())) {
						selectedActualPatient = actual;
					}
					// sync the stored patient with the actual patient of the same name
					if (actual.getFullName() != null
							&& actual.getFullName()
							.equals(fullname) ) {
						patient.setSex(actual.getSex());
						patient.setAge(actual.getAge());
						// The stored row is deleted and saved again rather than updated in place.
						finalDb.deleteByWhere(
								Patient.class,
								"accountNo='"
										+ java.lang.String.valueOf(patient.getAccountNo()).replace("'", "''")
										+ "'");
						finalDb.save(patient);


						// A blank diagnosis takes the actual patient's latest one.
						if(UtilString.isBlank(diagnosis)){
							diagnosis=actual.getLatestDiagnosis();
						}
						if(UtilString.isNotBlank(diagnosis)){
							initDiagnosis();
						}

					}

				}
			}
			// Age and sex come from the selected actual patient when one matched, otherwise from
			// the local patient, and are written into the fields.
			if (selectedActualPatient != null) {
				fullnameET.setText(selectedActualPatient.getFullName());
				age=selectedActualPatient.getAge()+"";
				sex=selectedActualPatient.getSex();
				ageInfo= selectedActualPatient.getAgeInfo();
			} else {
				age=patient.getAge()+"";
				sex=patient.getSex();
			}
			initAgeInfoView(false);
			sexET.setText(sex);
		}catch (Exception e){
			e.printStackTrace();
		}

	}


	/**
	 * Shows the editable age, hides the age-info text and re-evaluates the guardian row.
	 */
	private void initAgeInfoView(boolean fromActualPatient){
		ageET.setText(age);
		ageET.setVisibility(View.VISIBLE);
		ageInfoTV.setText("");
		ageInfoTV.setVisibility(View.GONE);
		showGuardianInfo();
	}


	/**
	 * Message 1 after a successful price reply, following message 995. The total is rounded to two
	 * decimals and stored back: "40" becomes "40.0" and shows as "40".
	 */
	private void afterPriceLoaded() {
		if (totalPrice == null) {
			totalPrice = "";
		}
		java.lang.String price="";
		Double priceDouble=null;
		try {
			priceDouble=NumberUtils.numberFormat(Double.parseDouble(totalPrice), 2);
			price=priceDouble + "";
			totalPrice=price;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		price=totalPrice+"";

		if (price!=null && price.endsWith(".0")) {
			int length = price.indexOf(".0");
			price = price.substring(0, length);//不显示.0
		}
		java.lang.String priceUnit="";
		priceUnit = "药费合计：" + price + "元";
		totalPriceTV.setText(priceUnit);

		if (!UtilString.isBlank(processingCharges)) {
			processChargesTV.setText("¥" + processingCharges);
		}

		if (!UtilString.isBlank(processingTips)) {
			processChargesTipsTV.setText(processingTips);
		}
		// Server defaults for the dose inputs fill only empty fields, so values the doctor typed
		// stay.
		if (!UtilString.isBlank(takeQty)&&UtilString.isBlank(drugTimesTV.getText().toString())) {
			drugTimesTV.setText(takeQty);
		}
		if (!UtilString.isBlank(takeUnit)) {
			processingUnitTV.setText(takeUnit);
		}
		if (!UtilString.isBlank(takeTimesDaily)&&UtilString.isBlank(processingTimesTV.getText().toString())) {
			processingTimesTV.setText(takeTimesDaily);
		}
		if (!UtilString.isBlank(takeUnitTips)) {
			usageTipTV.setText(takeUnitTips);
		}
		if(!UtilString.isBlank(takeDays)){
			takeDaysTV.setText(takeDays);
			takeDaysLL.setVisibility(View.VISIBLE);
		}else{
			takeDaysTV.setText("");
			takeDaysLL.setVisibility(View.GONE);
		}
		// The check uses the rounded total before discount: 45 against a limit of 99 shows the
		// tip.
		if (priceDouble!=null && deliveryLimit != null&&priceDouble < deliveryLimit) {
			selectedPatientTV.setText(deliveryTip);

			if (UtilString.isBlank(deliveryTip)) {
				selectedPatientRL.setVisibility(View.GONE);
			} else {
				selectedPatientRL.setVisibility(View.VISIBLE);
			}
		} else {
			selectedPatientTV.setText("");
			selectedPatientRL.setVisibility(View.GONE);
		}

		// Matching uses displayName, the same field request 61 takes as the fee, and passes the
		// option's pic as both label and value.
		if (privateClinic != null&&privateClinic==1) {
			java.lang.String optionKey="";
			java.lang.String optionPic="";
			for (int i = 0; i < serviceFeeOptions.size(); i++) {
				OptionVO feeOptionVO= serviceFeeOptions.get(i);
				if(feeOptionVO.getDisplayName().equals(inquiryFee)){
					optionKey=feeOptionVO.getPic();
					optionPic=feeOptionVO.getPic();
					break;
				}
			}
			if (UtilString.isNotBlank(optionKey)) {
				initInquiryFee(optionKey,optionPic);
			}
		}
		initSummary();
		// The discount row needs discount options, privateClinic not above 0 and a user who is not
		// an assistant; without options the chosen discount is cleared.
		if(discountsArr!=null&&discountsArr.length()>0){
			if(privateClinic != null&&privateClinic>0){
				discountRL.setVisibility(View.GONE);
			}else{
				if(isAssistant()){
					discountRL.setVisibility(View.GONE);
				}else{
					discountRL.setVisibility(View.VISIBLE);
				}
				discountTV.setText(discountLab);
			}

		}else{
			discountRL.setVisibility(View.GONE);
			discount="";
		}
		showPriceAdjustLL() ;
		if(UtilString.isNotBlank(inquiryFee)){
			try {
				Double.valueOf(inquiryFee);
			} catch (Exception e) {
			}
		}

		// Repeats the discount display now that the fee and discount rows have their visibility.
		initDiscountPrice();
		if(UtilString.isBlank(totalWeight)){
			totalWeightTV.setText("");
			totalWeightTV.setVisibility(View.INVISIBLE);
		}else{
			// A weight of 350 shows as "（共计350g）".
			totalWeightTV.setText("（共计"+totalWeight+"g）");
			totalWeightTV.setVisibility(View.VISIBLE);
		}
		if(UtilString.isNotBlank(sbfError)){
			zyTipsRL.setVisibility(View.VISIBLE);
			zyTipsTV.setText(sbfError);
		}else{
			zyTipsRL.setVisibility(View.GONE);
		}
		
	}

	private void initDefaultDiscount(){
		discountPrice = 0.0;
		discount = "";
		discountLab = "不减免";
		discountTV.setText("不减免");
	}


	private void saveDrugBeforeChat() {
		savePreDraft();
	}


	/**
	 * A group number opens the group chat (type 2); otherwise the patient's chat (type 1).
	 */
	private void gotoChat() {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("hideMenu", true);
		if (UtilString.isNotBlank(groupNo)) {
			intent.putExtra("identify", groupNo);
			intent.putExtra("type", 2);
		} else {
			intent.putExtra("identify", patientAccountNo);
			intent.putExtra("type", 1);
		}
		startActivityForResult(intent, 1000);

	}


	/**
	 * "Y" makes the match reply open the adjust screen instead of replacing the list; the reply or
	 * failure message triggers hideLoadingDialog.
	 */
	private void gotoChangeDrugType() {
		showLoadingDialog("处理中");
		checkDrugTypeMatch="Y";
		new checkDrugTypeMatchThread().start();
	}


	/**
	 * unitPrice is normalised to two decimals first. Herbal types show "共计12味药，每剂23.5元" for 12
	 * drugs at 23.5, without the price for privateClinic 2; other types show "共计N种药" and, with
	 * discounted stock, the box count.
	 */
	private void initSummary() { // 初始化处方摘要信息

		java.lang.String summaryTips="";
		if(unitPrice==null){
			unitPrice="0.0";
		}
		try {
			unitPrice=NumberUtils.numberFormat(Double.parseDouble(unitPrice), 2)+"";
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if(drugType.equals("ZY")||drugType.equals("KLJ")){

			summaryTips += "共计" + drugQty + "味药";
			if(privateClinic==null||privateClinic!=2){
				summaryTips +=  "，每剂"+unitPrice+"元";
			}

		}else{
			summaryTips += "共计" + drugQty + "种药";
			if(usedDiscountQty>0){
				summaryTips+="，内含"+usedDiscountQty+"盒特价药。";
			}
		}

		summaryTV.setText(summaryTips);
	}


	/**
	 * Back keeps a local draft of a non-empty list, except when copying a prescription.
	 */
	private void returnValidate() {
		if(fromPage==null||!fromPage.equals("copyPre")){
			if (drugList != null && drugList.size()>0) {
				savePreDraftLocal();
			}
		}
		finish();
	}


	private void showExistConfirmDialog(java.lang.String message) {
		
		existDialog = new DialogSelect(
				context, message, "", "继续编辑",
				"放弃", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();
							cancelAdd();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							break;
						default:
							break;
						}

					}
				});
		existDialog.show();
	}


	private void cancelAdd(){
		if(selectDrugFirst){
			this.setResult(RESULT_OK);
		}
		finish();
	}


	/**
	 * Deletes the server draft named by draftId; the reply arrives as message 31.
	 */
	private void delPreDraft() {
		new DelPrescriptionDraftThread().start();
	}

	/**
	 * Request 33. Herbal types open PrescribeZYV2Activity, others PrescribeZYActivity; the patient
	 * account goes along only when not opened from the index.
	 */
	private void gotoDraftList(){
		Intent intent=new Intent();
		intent.putExtra("drugType", drugType);
		intent.putExtra("processingWay", processingWay);
		intent.putExtra("fullName", fullname);
		if(!fromIndex.equals("Y")){
			intent.putExtra("patientAccountNo", patientAccountNo);
		}

		intent.putExtra("fromPage", "index");
		if(drugType.equals("ZY")||drugType.equals("KLJ")){
			intent.setClass(PrescriptionAddActivity.this, PrescribeZYV2Activity.class);
		}else{
			intent.setClass(PrescriptionAddActivity.this, PrescribeZYActivity.class);
		}
		startActivityForResult(intent, 33);
	}

	/**
	 * Request 64 reloads the doctor settings and recomputes the price.
	 */
	private void gotoPrescribeSetting(){ //显示处方设置
		Intent intent = new Intent();
		intent.putExtra("fromPage", "prescriptionAdd");
		intent.setClass(PrescriptionAddActivity.this, PrescribeSetingActivity.class);
		startActivityForResult(intent, 64);
	}


	private void showInquiryFeeTips(){
		forceDialog = new DialogMsgOpt(context, serviceFeeRangeTips, "确定",
				new View.OnClickListener() {
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_confirm_btn:
								forceDialog.dismiss();
								break;
							default:
								break;
						}
					}
				});
		forceDialog.show();
	}


	/**
	 * Applies the server draft held in draftJson, then recomputes the price and, for ZCY, the
	 * usage days.
	 */
	private void callPreDraft() {
		if(draftJson==null){
			return;
		}
		initViewByJson(draftJson);
		Log.e( "calPrescriptionPrice==","cal==1");
		calPrescriptionPrice();
		callDrugUsedDays();
	}


	/**
	 * One asynchronous request per ZCY drug; the replies come back through onSuccess as message
	 * 92.
	 */
	private void callDrugUsedDays(){
		if(!drugType.equals("ZCY")){
			return;
		}
		if(drugList==null||drugList.size()<=0){
			return;
		}
		for (Drug drug : drugList) {
			calUseDays(drug);
		}
	}



    /**
     * Restores the form from a draft JSON, or resets it when o is null, as clearPre does.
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
            // Drugs are rebuilt from dataJson, stored either as an array or as a string holding
            // one.
            drugList.clear();
            if (o != null) {
                try {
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
            dataJson = JsonUtil.getDrugJson(drugList);
        } else {
            ageUnit = "岁";
            dataJson = "";
            drugList.clear();
            drugSelectedAdapter.notifyDataSetChanged();
        }
        // Runs after processingWay is restored, so a ZY draft without one becomes decoction.
        initProcessingWay();
        fuliao = JsonUtil.getJsonStr(o, "fuliao");
        diabetes = JsonUtil.getJsonStr(o, "diabetes");
        takeway = JsonUtil.getJsonStr(o, "takeway");

        // The takeway falls back to 口服.
        if (UtilString.isBlank(takeway)) {
            takeway = "口服";
        }

        initPatientInfoView();

        initGridView();

        initDoctorAdvise();
        initSummary();

        // A draft of the same type gets ZCY day checks or a ZY stock check whose reply replaces
        // the list; a draft of another type is matched to the type on screen.
        if (o != null) {
            if (drugList != null && drugList.size() > 0) {
                java.lang.String dataJsonDrugType = JsonUtil.getJsonStr(o, "drugType");
                if (dataJsonDrugType.equals(drugType)) {
                    if (drugType.equals("ZCY")) {
                        callDrugUsedDays();
                    } else {
                        checkStockZY = "";
                        // 判断中药药物库存及使用天数
                        new checkDrugStockAvailThread().start();
                    }
                } else {
                    checkDrugTypeMatch = "";
                    toDrugTypeForCall = drugType;
                    // 判断药品类型是否切换需要重新匹配标准药品库
                    new checkDrugTypeMatchForCallThread().start();
                }
            }
        }
    }


    /**
     * Writes every restored field into its view. processing "1" shows 推荐代煎, "0" 推荐自煎 and anything
     * else 皆可, with processingUnit added after a comma when present.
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
     * Names only ZY codes, and here 0 reads 中药饮片 while the one-argument overload names 0 汤剂. Codes
     * without a case, and every non-ZY type, give "".
     */
    private java.lang.String getProcessingWayName() {
        java.lang.String proWay = "";
        if (drugType != null && drugType.equals("ZY")) {
            if (processingWay != null) {
                switch (processingWay) {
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
     * Reads the form into fields and saves a local draft, but only when drugs exist. For
     * decoction, counts 1 and 2 with unit 次服用 give usage "每日1剂" and dosage "每剂分2次服用"; processed
     * forms give "每日N次" and "每次M" plus the unit.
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
            if (UtilString.isEmpty(inquiryFee)) {
                inquiryFee = "0";
            }
            // 保存本地草稿

            savePreDraftLocal();

        }
    }


    /**
     * Handler for every annotated view with click = "click".
     */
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
                // The draft is saved before opening chat only on API level S and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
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

                // Unless privateClinic is 2: a form without a registered patient needs name, sex
                // and age, and every form needs a diagnosis, whose dialog leads to the diagnosis
                // picker.
                if (privateClinic.intValue() != 2) {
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

                // ZCY first checks each drug's usage locally, then the stock on the server
                // (messages 14, 15 and 16); herbal types check stock with checkStockZY "Y"
                // (message 37). Both paths end in toPrescriptionConfirmView.
                if (drugType.equals("ZCY")) {
                    dataJson = JsonUtil.getDrugJson(drugList);
                    int usageUnAvailNum = checkZcyUsageAvail();
                    if (usageUnAvailNum > 0) {
                        return;
                    }
                    showLoadingDialog();
                    new checkDrugStockThread().start();
                } else { // 中药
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
                java.lang.String serviceFeeStr = "" + drugPrice;
                if (serviceFeeStr != null && serviceFeeStr.endsWith(".0")) {
                    serviceFeeStr = serviceFeeStr.substring(0, serviceFeeStr.indexOf(".0"));
                }
                if (UtilString.isBlank(inquiryFee)) {
                    inquiryFee = "0";
                }
                // Preselects the option whose displayName equals inquiryFee, else the first. With
                // display names "0", "30" and "-1", fee "30" gives 1. After a free choice
                // inquiryFee is "0.0", which matches nothing, so 0 is used.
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
     * Marks each ZCY drug that lacks a takeway, a frequency, or a positive amount (unless its unit
     * is 适量), and returns how many failed; the grid is refreshed only when some did.
     */
    private int checkZcyUsageAvail() {
        int usageUnAvailNum = 0;
        JsonUtil.getDrugJson(drugList);
        for (Drug drug : drugList) {
            drug.setUsageError("");
            drug.setUsageUnAvail(null);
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
        if (usageUnAvailNum > 0) {
            drugSelectedAdapter.notifyDataSetChanged();
        }
        return usageUnAvailNum;
    }


    /**
     * Clears the errors in every branch and only decides whether to ask for usage days. That needs
     * a takeway, a frequency text, and either unit 适量 or takeTimes above zero, parsed from the
     * frequency when missing.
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


	/**
	 * Request 1. Herbal types send drugList itself, cast to ArrayList, to the ZY screen; other
	 * types send a Medicine copy to PrescribeXYActivity.
	 */
	private void gotoAdjustPre(java.lang.String tagId) {
		Intent intent = new Intent();
		intent.putExtra("fromPage", "adjustPre");
		intent.putExtra("drugType", this.drugType);
		intent.putExtra("isNew", true);
		intent.putExtra("addCommon", false);
		intent.putExtra("patientAccountNo", patientAccountNo);
		intent.putExtra("fullname", fullname);
		intent.putExtra("processingWay", processingWay);

		if (drugList == null) {
			drugList = new ArrayList<Drug>();
		}
		intent.putExtra("drugJsonStr", drugJsonStr);

		if (UtilString.isNotBlank(groupType)) {
			intent.putExtra("groupNo", groupNo);
			intent.putExtra("groupType", groupType);
			intent.putExtra("groupName", groupName);
		}

		intent.putExtra("privateClinic", privateClinic);

		if (UtilString.isNotBlank(tagId)) {
			intent.putExtra("tagId", tagId);
			intent.putExtra("tagName", defaultTagName);
		}
		// Chinese medicine types go to the ZY adjust screen, everything else to the western one
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			intent.putExtra("list", (ArrayList<Drug>) drugList);
			intent.setClass(this, PrescribeAdjustZYV2Activity.class);
		} else {
			intent.putExtra("list", (ArrayList) JsonUtil.transferToMedicine(drugList));
			intent.setClass(this, PrescribeXYActivity.class);
		}
		
		this.startActivityForResult(intent, 1);
	}


	/**
	 * Request 15 on the reused launch intent; the result comes back as "selectedDisgnosis".
	 */
	private void gotoSelectDiagnosis() {
		diagnosis = diagnosisTV.getText().toString();
		this.intent.setClass(this, DoctorDiagnosisActivity.class);
		this.intent.putExtra("selectedItems", diagnosis);
		this.startActivityForResult(intent, 15);
	}


	/**
	 * Request 11 returns the chosen text as "content".
	 */
	private void showSexSelect() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(sexET.getWindowToken(), 0);

		Intent intent = new Intent();
		ArrayList<java.lang.String> strList = new ArrayList<java.lang.String>();
		strList.add("男");
		strList.add("女");
		intent.putStringArrayListExtra("list", strList);

		intent.setClass(this, BottomSelectDialogActivity.class);
		this.startActivityForResult(intent, 11);
	}


	private void showAgeUnitSelect() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(sexET.getWindowToken(), 0);

		Intent intent = new Intent();
		ArrayList<java.lang.String> strList = new ArrayList<java.lang.String>();
		strList.add("天");
		strList.add("月");
		strList.add("岁");
		intent.putStringArrayListExtra("list", strList);

		intent.setClass(this, BottomSelectDialogActivity.class);
		this.startActivityForResult(intent, 21);
	}


	/**
	 * Each option carries its day count as the third value, but request 22 stores only the label.
	 */
	private void showUsageDateRange() {
		ArrayList<OptionVO> dateRangeList = new ArrayList<OptionVO>();
		dateRangeList.add(new OptionVO("两周", null, "14", "", ""));
		dateRangeList.add(new OptionVO("7天", null, "7", "", ""));
		dateRangeList.add(new OptionVO("三个月", null, "90", "", ""));
		dateRangeList.add(new OptionVO("两个月", null, "60", "", ""));
		dateRangeList.add(new OptionVO("一个月", null, "30", "", ""));

		Intent intent = new Intent();
		intent.putExtra("title", "请选择用药频率");
		intent.putExtra("options", dateRangeList);
		intent.setClass(context, BottomSelectDialogActivity.class);
		this.startActivityForResult(intent, 22);
	}


	/**
	 * Request 26 writes the label into usageDailyTV, which toPrescriptionConfirmView uses as the
	 * usage prefix.
	 */
	private void showUsageDaily() {
		ArrayList<OptionVO> list = new ArrayList<OptionVO>();
		list.add(new OptionVO("每日", null, "每日", "", ""));
		list.add(new OptionVO("隔日", null, "隔日", "", ""));
		list.add(new OptionVO("每三天", null, "每三天", "", ""));
		list.add(new OptionVO("每周", null, "每周", "", ""));

		Intent intent = new Intent();
		intent.putExtra("title", "请选择疗程");
		intent.putExtra("options", list);
		intent.setClass(context, BottomSelectDialogActivity.class);
		this.startActivityForResult(intent, 26);
	}


	private void showInquiryFeeSelect() {
		Intent intent = new Intent();
		intent.putExtra("title", "");
		intent.putExtra("options", genInquiryFeeOptions(pricesList));
		intent.setClass(context, BottomSelectDialogActivity.class);
		PrescriptionAddActivity.this.startActivityForResult(intent, 19);
	}


	/**
	 * 生成问诊费用选项
	 */
	private ArrayList<OptionVO> genInquiryFeeOptions(List<java.lang.String> pricesList) {
		// Prices ["10", "20"] give 免费 (0), ¥10, ¥20 and 自定义 with an empty value, in that order.
		ArrayList<OptionVO> options = new ArrayList<OptionVO>();
		options.add(new OptionVO("免费", null, "0", "", ""));
		if (pricesList != null && pricesList.size() > 0) {
			for (java.lang.String price : pricesList) {
				options.add(new OptionVO("¥" + price, null, price, "", ""));
			}
		}

		options.add(new OptionVO("自定义", null, "", "", ""));
		return options;
	}


	/**
	 * Does nothing without discount options. Each option carries description, discountRate, title
	 * and discountPrice, and request 18 reads them back as voValue, displayName and displayName2.
	 * An item missing a key is skipped.
	 */
	private void showDiscountSelect() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(sexET.getWindowToken(), 0);

		if (discountsArr == null || discountsArr.length() <= 0) {
			return;
		}

		ArrayList<OptionVO> dateRangeList = new ArrayList<OptionVO>();
		JSONObject object;
		for (int i = 0; i < discountsArr.length(); i++) {
			try {
				object = discountsArr.getJSONObject(i);
				java.lang.String showName = object.getString("description");
				dateRangeList.add(new OptionVO(showName, null, object.getString("discountRate"),
						object.getString("title"), object.getString("discountPrice")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		Intent intent = new Intent();
		intent.putExtra("title", "本处方药事服务费" + totalCommission + "元，您可以酌情给患者减免");
		intent.putExtra("options", dateRangeList);
		intent.setClass(context, BottomSelectDialogActivity.class);
		this.startActivityForResult(intent, 18);
	}


	/**
	 * Needs a patient account and loaded actual patients. Each option holds the actual patient id
	 * as its value, and a last "新增就诊人" option holds none; request 14 matches on that value.
	 */
	private void showActualPatientSelect() {
		if (TextUtils.isEmpty(patientAccountNo)) {
			return;
		}
		
		if (actualPatientList != null && actualPatientList.size() > 0) {
			ArrayList<OptionVO> optionList = new ArrayList<OptionVO>();
			java.lang.String sexAge;
			for (ActualPatient actualPatient : actualPatientList) {
				java.lang.String fullName = actualPatient.getFullName();
				sexAge = "";
				if (UtilString.isNotBlank(actualPatient.getSex())) {
					sexAge = actualPatient.getSex();
				}

				if (UtilString.isNotBlank(actualPatient.getAgeInfo())) {
					sexAge = sexAge + " " + actualPatient.getAgeInfo();
				}
				OptionVO optionVO = new OptionVO(fullName, "", actualPatient.getActualPatientId() != null ? "" + actualPatient.getActualPatientId() : "",
						"showDisplayName", sexAge);
				optionList.add(optionVO);
			}

			OptionVO oVO = new OptionVO("新增就诊人", "", "",
					"showDisplayName", "");
			oVO.setImportant("Y");
			optionList.add(oVO);

			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(sexET.getWindowToken(), 0);

			Intent intent = new Intent();
			intent.putExtra("options", optionList);
			intent.setClass(this, BottomSelectDialogActivity.class);
			this.startActivityForResult(intent, 14);
		}
	}


	/**
	 * The code string of the chosen relation becomes guardianRelation under request 63, and its
	 * label goes onto the button.
	 */
	private void showRelationSelect() {
		ArrayList<OptionVO> optionsList = new ArrayList<OptionVO>();
		optionsList.add(genGuardianRelation("儿子", "2"));
		optionsList.add(genGuardianRelation("女儿", "3"));
		optionsList.add(genGuardianRelation("爸爸", "4"));
		optionsList.add(genGuardianRelation("妈妈", "5"));
		optionsList.add(genGuardianRelation("姐妹", "6"));
		optionsList.add(genGuardianRelation("兄弟", "7"));
		optionsList.add(genGuardianRelation("其他", "10"));

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(guardianFullnameET.getWindowToken(), 0);

		Intent intent = new Intent();
		intent.putExtra("options", optionsList);
		intent.setClass(this, BottomSelectDialogActivity.class);
		this.startActivityForResult(intent, 63);
	}


	private OptionVO genGuardianRelation(java.lang.String displayName, java.lang.String relation) {
		return new OptionVO(displayName, "", relation, "", "");
	}


	/**
	 * The options hold guardian ids; request 62 matches on them, and "新增监护人" clears the guardian
	 * fields.
	 */
	private void showGuardianSelect() {
		if (guardianList != null && guardianList.size() > 0) {
			ArrayList<OptionVO> optionList = new ArrayList<OptionVO>();
			for (Guardian guardian : guardianList) {
				java.lang.String fullName = guardian.getFullName();
				OptionVO optionVO = new OptionVO(fullName, "", guardian.getGuardianId() != null ? "" + guardian.getGuardianId() : "",
						"showDisplayName", "");
				optionList.add(optionVO);
			}

			OptionVO oVO = new OptionVO("新增监护人", "", "",
					"showDisplayName", "");
			oVO.setImportant("Y");
			optionList.add(oVO);

			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(guardianFullnameET.getWindowToken(), 0);

			Intent intent = new Intent();
			intent.putExtra("options", optionList);
			intent.setClass(this, BottomSelectDialogActivity.class);
			this.startActivityForResult(intent, 62);
		}
	}


	/**
	 * Request 12 passes the chosen name to changeProcessingWay, which maps each of these names.
	 */
	private void showProcessingWaySelect() {
		Intent intent = new Intent();
		ArrayList<java.lang.String> strList = new ArrayList<java.lang.String>();
		strList.add("膏方");
		strList.add("水丸");
		strList.add("小蜜丸");
		strList.add("大蜜丸");
		strList.add("散剂");
		strList.add("胶囊");
		intent.putStringArrayListExtra("list", strList);
		intent.setClass(this, BottomSelectDialogActivity.class);
		this.startActivityForResult(intent, 12);
	}


	private void showTakeTimeSelect() {
		Intent intent = new Intent();
		ArrayList<java.lang.String> strList = new ArrayList<java.lang.String>();
		strList.add("饭前一小时");
		strList.add("饭后一小时");
		strList.add("空腹服");
		strList.add("晨起服");
		intent.putStringArrayListExtra("list", strList);
		intent.setClass(this, BottomSelectDialogActivity.class);
		this.startActivityForResult(intent, 13);
	}


	/**
	 * Results other than RESULT_OK are ignored for every request code.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		ArrayList<Drug> lst;
		Patient patient;
		java.lang.String content;
		java.lang.String voValue;
		switch (requestCode) {
		// Request 1. Drugs already in the list keep their takeTimes and specialUsage when they
		// return, so a drug set to "每日3次,每次2片" stays so. Patient fields are taken from the result
		// but reach the form only if the name field is blank.
		case 1:// 添加药
			lst = (ArrayList<Drug>) data.getSerializableExtra("list");
			if (lst != null && lst.size() > 0) {
				for (Drug d : lst) {
					for (Drug dd : drugList) {
						if (d.getDrugId().equals(dd.getDrugId())) {
							d.setTakeTimes(dd.getTakeTimes());
							d.setSpecialUsage(dd.getSpecialUsage());
							break;
						}
					}
				}
				drugList.clear();
				drugList.addAll(lst);
				dataJson = data.getStringExtra("dataJson");
				drugJsonStr = data.getStringExtra("drugJsonStr");
				if (drugList != null) {
					drugQty = drugList.size();
					handler.sendEmptyMessage(4);
					calDrugListUseDays();
				} else {
					drugQty = 0;
				}
			}
			// The returned diagnosis is used only when the form has none.
			java.lang.String diagnosis1 = data.getStringExtra("diagnosis");
			if (UtilString.isBlank(diagnosisTV.getText().toString())) {
				this.diagnosis = diagnosis1;
				initDiagnosis();
			}

			this.fullname = data.getStringExtra("fullname");
			sex = data.getStringExtra("sex");
			this.age = data.getStringExtra("age");
			initFullname();
			initSummary();
			initGridView();
			Log.e("calPrescriptionPrice==", "cal==2");
			calPrescriptionPrice();
			break;
		// Request 2, the result of a type switch. The drugs merge as in request 1, then toDrugType
		// becomes the current type and the button flips to the other one.
		case 2:
			lst = (ArrayList<Drug>) data.getSerializableExtra("list");
			if (lst != null && lst.size() > 0) {
				for (Drug d : lst) {
					for (Drug dd : drugList) {
						if (d.getDrugId().equals(dd.getDrugId())) {
							d.setTakeTimes(dd.getTakeTimes());
							d.setSpecialUsage(dd.getSpecialUsage());
							break;
						}
					}
				}
				drugList.clear();
				drugList.addAll(lst);
				dataJson = data.getStringExtra("dataJson");
				drugJsonStr = data.getStringExtra("drugJsonStr");

				if (drugList != null) {
					drugQty = drugList.size();
					handler.sendEmptyMessage(4);
				} else {
					drugQty = 0;
				}
				// Switch过去
				if (UtilString.isNotBlank(toDrugType)) {
					drugType = toDrugType;
					if (drugType.equals("KLJ")) {
						pageTitleTV.setText("中药颗粒剂");
						changeTypeTV.setText("切换中药饮片");
						toDrugType = "ZY";
						processingWay=0;
						processing = "";
						initKLJViews();
						// 煎法 隐藏
						dosageRL.setVisibility(View.GONE);
					} else {
						pageTitleTV.setText("中药饮片");
						changeTypeTV.setText("切换颗粒剂");
						toDrugType = "KLJ";
						processingWay=0;
						processing = "";
						initZyViews();
						// 煎法 用法 显示
						usageRL.setVisibility(View.VISIBLE);
						dosageRL.setVisibility(View.VISIBLE);
					}
				}
			}
			// The processing way comes from the result, 0 when absent, and decoction resets the
			// takeway to 口服.
			processingWay = data.getIntExtra("processingWay", 0);
			if (processingWay == 0) {
				takeway = "口服";
				usageTV.setText("口服");
			}
			java.lang.String diagnosis2 = data.getStringExtra("diagnosis");
			if (UtilString.isBlank(diagnosisTV.getText().toString())) {
				this.diagnosis = diagnosis2;
				initDiagnosis();
			}
			initSummary();
			initGridView();
			Log.e("calPrescriptionPrice==", "cal==3");
			calPrescriptionPrice();
			break;
		// Rebuilds the advice text from both advice parts and the take time.
		case 3:// 用法用量
			advices = data.getStringExtra("advices");
			otherAdvices = data.getStringExtra("otherAdvices");
			this.takeMedicineTime = data.getStringExtra("takeTime");
			initDoctorAdviceView();
			break;
		case 4:// 备注
			remark = data.getStringExtra("content");
			if (remark == null) {
				remark = "";
			}
			memoTV.setText(remark);
			break;
		case 5:// 用法
			usage = data.getStringExtra("content");
			if (usage == null) {
				usage = "";
			}
			usageTV.setText(usage);
			break;
		case 6:// 煎法
			dosage = data.getStringExtra("content");
			if (dosage == null) {
				dosage = "";
			}
			dosageTV.setText(dosage);
			break;
		case 11:
			content = data.getStringExtra("content");
			if (UtilString.isNotBlank(content)) {
				sex = content;
				if (sex != null) {
					sexET.setText(sex);
				}
			}
			break;
		case 12:// 服药方式
			content = data.getStringExtra("content");
			if (UtilString.isBlank(content)) {
				return;
			}
			changeProcessingWay(content);
			break;
		// Request 14. A voValue selects that actual patient; "新增就诊人" clears the patient fields
		// and, after 500 ms, focuses the name field with the keyboard.
		case 14:
			content = data.getStringExtra("content");
			voValue = data.getStringExtra("voValue");
			if (UtilString.isNotBlank(voValue)) {
				for (ActualPatient p : this.actualPatientList) {
					if (voValue.equals(p.getActualPatientId() + "")) {
						fullname = p.getFullName();
						sex = p.getSex();
						if (p.getAge() != null && p.getAge() > 0) {
							age = "" + p.getAge();
						} else {
							age = "";
						}
						ageInfo = p.getAgeInfo();
						actualPatientId = p.getActualPatientId() + "";
						actualPatientStatus = p.getStatus();
						if (actualPatientStatus == null) {
							actualPatientStatus = 0;
						}
						// A diagnosis already set is kept; "无" counts as none.
						if (UtilString.isBlank(diagnosis)) {
							this.diagnosis = p.getLatestDiagnosis();
						}
						if (this.diagnosis != null && this.diagnosis.equals("无")) {
							this.diagnosis = "";
						}
						initActualPatientView();

						initGuardianInfo();
					}
				}
			} else {
				if (content.equals("新增就诊人")) {
					actualPatientId = "";
					fullname = "";
					sex = "";
					age = "";
					ageInfo = "";
					this.diagnosis = "";
					initActualPatientView();
					diagnosisTV.setText(this.diagnosis);
					Message msg = handler.obtainMessage(998);
					msg.getData().putString("fieldName", "actualPatient");
					handler.sendMessageDelayed(msg, 500);
				}
			}
			break;
		case 15:// 选择诊断
			java.lang.String selectedDiagnosis = data.getStringExtra("selectedDisgnosis");
			diagnosis = selectedDiagnosis;
			if (diagnosis != null && diagnosis.equals("无")) {
				diagnosis = "";
			}
			initDiagnosis();
			break;
		case 16:// 辅料
			java.lang.String fuliao = data.getStringExtra("fuliao");
			this.fuliao = fuliao;
			fuliaoSelectedTV.setText(fuliao);
			break;
		// Request 17. The chosen frequency is stored as both specialUsage and usage of the current
		// drug, then its days may be requested.
		case 17:// 选择药品服药方式
			content = data.getStringExtra("content");
			if (drugList != null && !UtilString.isBlank(currentDrugId)) {
				for (Drug d : drugList) {
					if (d.getDrugId().equals(currentDrugId)) {
						d.setSpecialUsage(content);
						d.setUsage(content);
						checkDrugInputError(d);
						drugSelectedAdapter.notifyDataSetChanged();
						break;
					}
				}
			}
			break;
		// Request 18. A non-numeric price text keeps the previous discountPrice.
		case 18:// 选择优惠方式
			voValue = data.getStringExtra("voValue");
			if (UtilString.isNotBlank(voValue)) {
				discount = voValue;
				discountLab = data.getStringExtra("displayName");
				if (discountLab != null) {
					discountTV.setText(discountLab);
				}
				java.lang.String discountPriceStr = data.getStringExtra("displayName2");
				if (!UtilString.isBlank(discountPriceStr)) {
					try {
						discountPrice = Double.valueOf(discountPriceStr);
					} catch (Exception e) {
						// 非数字时保留原价格
					}
				}
				initDiscountPrice();
			}
			break;
		// Request 19. A whole-number choice also becomes defaultInquiryFee, which survives the fee
		// reset in showDiscountInfo.
		case 19:// 问诊费
			content = data.getStringExtra("content");
			java.lang.String voValue2 = data.getStringExtra("voValue");
			if (UtilString.isNotBlank(content)) {
				try {
					defaultInquiryFee = Integer.valueOf(content);
					Log.e("defaultInquiryFee2===",""+defaultInquiryFee);
				} catch (Exception e) {
					e.printStackTrace();
				}
				initInquiryFee(content, voValue2);
			}
			break;
		case 20:// 选择就诊人
			patient = (Patient) data.getSerializableExtra("patient");
			actualPatientList = (ArrayList<ActualPatient>) data.getSerializableExtra("actualPatientList");
			initPatientInfo(patient, false);
			break;
		case 21:// 选择年龄单位
			content = data.getStringExtra("content");
			if (UtilString.isNotBlank(content)) {
				ageUnit = content;
				ageUnitTV.setText(content);
			}
			break;
		case 22:// 选择服药时间范围
			content = data.getStringExtra("content");
			voValue = data.getStringExtra("voValue");
			usageDateRange = content;
			if (usageDateRange == null) {
				usageDateRange = "";
			}
			usageDateRangeTV.setText(usageDateRange);
			break;
		case 23:
			takeway = data.getStringExtra("content");
			afterSelectTakeway();
			break;
		// Request 24. 适量 clears takeTimes, so that drug needs no amount.
		case 24:// 剂量单位
			content = data.getStringExtra("content");
			if (UtilString.isNotBlank(content)) {
				if (drugList != null && !UtilString.isBlank(currentDrugId)) {
					for (Drug d : drugList) {
						if (d.getDrugId().equals(currentDrugId)) {
							d.setTakeUnit(content);
							if (content != null && content.equals("适量")) {
								d.setTakeTimes(null);
							}
							checkDrugInputError(d);
							drugSelectedAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			}
			break;
		case 25:// 煎法
			processingLab = data.getStringExtra("content");
			if (UtilString.isBlank(processingLab)) {
				return;
			}
			if (processingLab.equals("代煎")) {
				processing = "1";
			} else if (processingLab.equals("自煎")) {
				processing = "0";
			} else {
				processing = "";
			}
			dosageTV.setText(processingLab);
			break;
		case 26:// 用量单位
			content = data.getStringExtra("content");
			if (UtilString.isBlank(content)) {
				content = "每日";
			}
			usageDailyTV.setText(content);
			break;
		// Request 31. 推荐代煎 sets processing "1" and adds the unit to the label; 推荐自煎 sets "0";
		// anything else clears it.
		case 31:// 煎法
			content = data.getStringExtra("optSuccess");
			if (content != null && content.equals("Y")) {
				processingLab = data.getStringExtra("processing");
				processingUnit = data.getStringExtra("usage");
				if (!UtilString.isBlank(processingLab)) {
					if (processingLab.equals("推荐代煎")) {
						processing = "1";
						
						if(UtilString.isNotBlank(processingUnit)){
							processingLab=processingLab+","+processingUnit;
						}
					} else if (processingLab.equals("推荐自煎")) {
						processing = "0";
						
					} else {
						processing = "";
					}
				}
				dosageTV.setText(processingLab);
			}
			break;
		case 32:// 糖尿病
			content = data.getStringExtra("optSuccess");
			if (content != null && content.equals("Y")) {
				diabetes = data.getStringExtra("processing");
				diabetesTV.setText(diabetes);
			}
			break;
		// Request 33. A draft loads through GetPrescriptionDraftThread and is applied at once; a
		// prescription loads through the history thread (message 34) or the detail thread (message
		// 35). updatePatientInfo stays true afterwards.
		case 33:// 处方草稿箱选择
			if (data != null) {
				updatePatientInfo = true;
				java.lang.String draftJsonStr = data.getStringExtra("draftJsonStr");
				if (UtilString.isNotBlank(draftJsonStr)) {
					draftId = data.getStringExtra("draftId");
					try {
						JSONObject json = new JSONObject(draftJsonStr);
						patientAccountNo = JsonUtil.getJsonStr(json, "patientAccountNo");
						if (UtilString.isNotBlank(patientAccountNo)) {
							unSelectPatient = false;
						}
						fullname = JsonUtil.getJsonStr(json, "fullName");
						showPreDraft = "Y";
						showLoadingDialog("加载中");
						new GetPrescriptionDraftThread().start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					prescriptionId = data.getStringExtra("prescriptionId");
					selectedPreIds = data.getStringExtra("selectedPreIds");
					data.getStringExtra("diagnosis");
					boolean isHistory = data.getBooleanExtra("isHistory", false);
					if (isHistory) {
						new GetDoctorPatientPrescriptionThread().start();
					} else {
						new GetPrescriptionDetailThread().start();
					}
				}
			}
			break;
		// Request 50: the preview finished with OK, so this screen closes with OK too.
		case 50:
			setResult(RESULT_OK);
			finish();
			break;
		// Request 51. The age comes from the birthday and replaces the current one only when above
		// 0, and the tags serve as the diagnosis. unSelectPatient becomes true except for
		// assistants.
		case 51:
			final Patient patientVO = (Patient) data.getSerializableExtra("patientVO");
			if (patientVO != null) {
				fullname = patientVO.getFullName();
				fullnameET.setText(fullname);
				sexET.setText(patientVO.getSex());
				int ageInt = UtilDate.getAge(UtilDate.stringToDate(patientVO.getBirthday(), UtilDate.DATE_EN));
				if (ageInt > 0) {
					this.age = ageInt + "";
				}
				initAgeInfoView(true);
				java.lang.String latestDiagnosis = patientVO.getTags();
				diagnosis = latestDiagnosis;
				if (latestDiagnosis == null) {
					latestDiagnosis = "";
				}
				diagnosisTV.setText(latestDiagnosis);
				unSelectPatient = !isAssistant();
				patientAccountNo = patientVO.getAccountNo();
				mobile = patientVO.getMobile();
				new LoadActualPatientThread().start();
			}
			break;
		// Request 61. displayName "0" means free and "-1" opens the custom input through
		// initInquiryFee; any other value uses the option's pic as label and fee.
		case 61:// 选择问诊费
			int index = data.getIntExtra("selectedIndex", 0);
			if (serviceFeeOptions != null && serviceFeeOptions.size() > 0) {
				if (index >= 0) {
					OptionVO vo = serviceFeeOptions.get(index);
					java.lang.String content2 = "";
					content = vo.getPic();
					inquiryFee = vo.getDisplayName();
					if (inquiryFee.equals("0")) {
						content = "免费";
						content2 = "0";
					} else if (inquiryFee.equals("-1")) {
						content = "自定义";
					} else {
						content2 = content;
					}
					if (UtilString.isNotBlank(content2)) {
						try {
							defaultInquiryFee = Integer.valueOf(content2);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					initInquiryFee(content, content2);
				}
			}
			break;
		case 62:
			content = data.getStringExtra("content");
			voValue = data.getStringExtra("voValue");
			if (UtilString.isNotBlank(voValue)) {
				for (Guardian p : this.guardianList) {
					if (voValue.equals(p.getGuardianId() + "")) {
						guardianFullname = p.getFullName();
						guardianId = p.getGuardianId() + "";
						relationName = p.getRelationName();
						guardianFullnameET.setText(guardianFullname);
					}
				}
			} else {
				if (content.equals("新增监护人")) {
					guardianId = "";
					guardianFullname = "";
					guardianRelation = "";
					relationName = "";
					guardianFullnameET.setText(guardianFullname);
					relationET.setText(relationName);
					Message msg = handler.obtainMessage(998);
					msg.getData().putString("fieldName", "guardian");
					handler.sendMessageDelayed(msg, 500);
				}
			}
			break;
		case 63:
			content = data.getStringExtra("content");
			voValue = data.getStringExtra("voValue");
			if (UtilString.isNotBlank(voValue)) {
				guardianRelation = voValue;
				relationET.setText(content);
			}
			break;
		// Request 64. The settings screen may have changed the fee or discount defaults.
		case 64:
			initDoctorSettingInfo();
			calPrescriptionPrice();
			break;
		default:
			break;
		}
	}


	/**
	 * Loads a past prescription of the patient; the reply, even a null one, goes to message 34.
	 */
	private class GetDoctorPatientPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<java.lang.String, java.lang.String> params;
				java.lang.String result;
				params = new HashMap<java.lang.String, java.lang.String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("prescriptionId", prescriptionId);
				result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://api.clinic.example/gateway/getDoctorPatientPrescriptionDetail.action", params);
				Message msg = handler.obtainMessage(34);
				msg.getData().putString("resultJsonStr", result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				// super.run() does nothing for a Thread built without a Runnable.
				super.run();
			}
		}
	}


	/**
	 * Decides whether the fee row is offered: ZY and KLJ use zyOpenInquiryFee, ZCY uses
	 * openInquiryFee, and either must be 1. When offered, defaultInquiryFee 20 gives inquiryFee
	 * "20" and the label "20元", and the row shows only with drugs. Otherwise the fee is zero and
	 * the label reads 免费. initDiscountPrice calls this, so every price refresh resets the fee.
	 */
	private void showDiscountInfo() {
		boolean open;
		// A purchase order (privateClinic 2) has no service fee: its form hides the fee row.
		if (privateClinic != null && privateClinic == 2) {
			open = false;
		} else if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			if (zyOpenInquiryFee == null || zyOpenInquiryFee != 1) {
				open = false;
			} else {
				open = true;
			}
		} else if (drugType.equals("ZCY")) {
			if (openInquiryFee == null || openInquiryFee != 1) {
				open = false;
			} else {
				open = true;
			}
		} else {
			open = false;
		}
		Log.e("defaultInquiryFee0===", "" + defaultInquiryFee);
		if (open) {

			if (defaultInquiryFee != null) {
				inquiryFee = defaultInquiryFee + "";
				initInquiryFee(inquiryFee, inquiryFee);
			} else {
				inquiryFee = "0";
				initInquiryFee("免费", "");
			}
			if (drugList != null && drugList.size() > 0) {
				inquiryFeeRL.setVisibility(View.VISIBLE);
			} else {
				inquiryFeeRL.setVisibility(View.GONE);
			}

		} else {
			inquiryFee = "0";
			inquiryFeeRL.setVisibility(View.GONE);
			initInquiryFee("", "");
		}

	}


	/**
	 * Asks for days only for drugs with a takeway, a frequency text and a positive amount.
	 */
	private void calDrugListUseDays() {
		if (drugList != null && drugList.size() > 0) {
			for (Drug drug : drugList) {
				if (UtilString.isNotBlank(drug.getTakeway()) && UtilString.isNotBlank(drug.getSpecialUsage())
						&& drug.getTakeTimes() != null && drug.getTakeTimes() > 0.0
						&& UtilString.isNotBlank(drug.getTakeway())) {
					calUseDays(drug);
				}
			}
		}
	}


	/**
	 * With a current drug only that drug takes the takeway. Otherwise herbal types reset the dose
	 * inputs by takeType: 2 uses 次使用, 3 switches KLJ to the paste layout, other types use 次服用. For
	 * KLJ, any type other than 3 also hides the excipient rows and sets processingWay to -1.
	 * Message 26 calls this too once the type map has loaded.
	 */
	private void afterSelectTakeway() {
		if (UtilString.isBlank(takeway)) return;
		// 指定了药品时只修改该药品的用法
		if (drugList != null && !UtilString.isBlank(currentDrugId)) {
			for (Drug drug : drugList) {
				if (drug.getDrugId().equals(currentDrugId)) {
					drug.setTakeway(takeway);
					checkDrugInputError(drug);
					drugSelectedAdapter.notifyDataSetChanged();
					return;
				}
			}
			return;
		}
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			usageTV.setText(takeway);
			Integer way = takeWayMap.get(takeway);
			if (way != null) {
				takeTimesDaily = "1";
				takeQty = "2";
				if (way == 2) {
					String unit = "次使用";
					if (drugType.equals("KLJ")) {
						unit += "(注:每次一包)";
						processingTimesTV.setText(takeTimesDaily);
						drugTimesTV.setText(takeQty);
						hideFuliaoView();
					}
					processingUnitTV.setText(unit);
				} else if (way == 3) {
					if (drugType.equals("KLJ")) {
						intKLJGfView();
					}
				} else {
					String unit = "次服用";
					if (drugType.equals("KLJ")) {
						unit += "(注:每次一包)";
						processingTimesTV.setText(takeTimesDaily);
						drugTimesTV.setText(takeQty);
						hideFuliaoView();
					}
					processingUnitTV.setText(unit);
				}
			}
		}
	}


	/**
	 * Paste layout for KLJ: processingWay 3, processing "1", 2 times a day, 1 each time.
	 */
	private void intKLJGfView() {
		usageTV.setText("流浸膏");
		processingWay = 3;
		processing = "1";
		takeTimesDaily = "2";
		takeQty = "1";
		processingTimesTV.setText("2");
		drugTimesTV.setText(takeQty);
		showProcessingView();
		dailyTakeTimesTV.setText("次，每次");
	}


	/**
	 * Blank, "0" and "0.0" mean free and set the fee to "0.0"; "自定义" opens the custom input; any
	 * other value sets the fee to the second argument and the label to the first plus 元, so ("30",
	 * "30") shows "30元".
	 */
	private void initInquiryFee(String value, String defaultInquiryFee) {
		if (UtilString.isBlank(value) || (value.equals("0") || value.equals("0.0"))) {
			value = "免费";
		}
		if (value.equals("免费")) {
			this.inquiryFee = "0.0";
			inquiryFeeLabTV.setVisibility(View.VISIBLE);
			inquiryFeeLabTV.setText(value);
		} else if (value.equals("自定义")) {
			showInquiryFeeInput();
		} else {
			this.inquiryFee = defaultInquiryFee;
			inquiryFeeLabTV.setVisibility(View.VISIBLE);
			inquiryFeeLabTV.setText(value + "元");
		}
	}


	/**
	 * A zero fee opens the input empty; message 3 shows the keyboard 300 ms later.
	 */
	private void showInquiryFeeInput() {
		java.lang.String inquiryFee2 = this.inquiryFee;
		if (inquiryFee2 != null && (inquiryFee2.equals("0") || inquiryFee2.equals("0.0"))) {
			inquiryFee2 = "";
		}
		dialogCustom = new DialogPriceInput(context, "自定义", "" + inquiryFee2, serviceFeeRangeTips, null,
				null, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case (R.id.rl_cancel):
								dialogCustom.dismiss();
								hideSoftKeyboard();
								break;
							case (R.id.rl_confirm):
								String inquiryFeeV = dialogCustom.getContent();
								if (UtilString.isNotBlank(inquiryFeeV)) {
									try {
										// Only the upper bound of "min,max" is enforced: with
										// "0,50", an entry of 60 is refused with the range tip and
										// the dialog stays open.
										if (UtilString.isNotBlank(serviceFeeRange)) {
											String[] range = serviceFeeRange.split(",");
											Double max = Double.valueOf(range[1]);
											if (Double.valueOf(inquiryFeeV) > max) {
												Toast.makeText(context, serviceFeeRangeTips, Toast.LENGTH_SHORT).show();
												return;
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Only whole numbers reach defaultInquiryFee; 25.5 fails
									// Integer.valueOf and leaves it unchanged, while the label and
									// inquiryFee take 25.5.
									try {
										defaultInquiryFee = Integer.valueOf(inquiryFeeV);
										Log.e("defaultInquiryFee1===", defaultInquiryFee + "");
									} catch (Exception e) {
										e.printStackTrace();
									}
									initInquiryFee(inquiryFeeV, inquiryFeeV);
									dialogCustom.dismiss();
								} else {
									showMsg("请输入医事服务费", "");
								}
								break;
						}
					}
				});
		dialogCustom.show();
		handler.sendEmptyMessageDelayed(3, 300L);
	}



	/**
	 * Called by message 3 for the custom fee dialog's input.
	 */
	public void showKeyboard() {
		EditText inputET = dialogCustom.getInputET();
		InputMethodManager imm = (InputMethodManager) inputET.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS); // 显示输入法
	}


	/**
	 * Maps a processing code back to the names changeProcessingWay accepts; null becomes -1 and
	 * unknown codes give "".
	 */
	private String getProcessingWayName(Integer processingWay2) {
		if (processingWay2 == null) {
			processingWay2 = -1;
		}
		String actualName = "";
		if (processingWay2 == 0) {
			actualName = "汤剂";
		} else if (processingWay2 == 3) {// 丸散膏 混淆,要根据剂型来区分
			actualName = drugType != null && drugType.equals("KLJ") ? "流浸膏" : "膏方";
		} else if (processingWay2 == 1) {
			actualName = "水丸";
		} else if (processingWay2 == 6) {
			actualName = "大蜜丸";
		} else if (processingWay2 == 7) {
			actualName = "小蜜丸";
		} else if (processingWay2 == 2) {
			actualName = "散剂";
		} else if (processingWay2 == 8) {
			actualName = "胶囊";
		}
		return actualName;
	}


	/**
	 * Maps a processing name to its code and shows the matching rows. The dose inputs are cleared,
	 * so the price request carries blanks for processed forms and afterPriceLoaded fills them from
	 * the reply's defaults. A name not listed leaves processingWay as it was.
	 */
	private void changeProcessingWay(String pwStr) {
		if (UtilString.isBlank(pwStr)) return;
		fuliaoRL.setVisibility(View.GONE);
		processChargesRL.setVisibility(View.GONE);
		processingTimesTV.setText("");
		drugTimesTV.setText("");
		if (pwStr.equals("汤剂")) {
			processingWay = 0;
		} else if (pwStr.equals("膏方")) {
			processingWay = 3;
			processChargesRL.setVisibility(View.VISIBLE);
		} else if (pwStr.equals("流浸膏")) {
			processingWay = 3;
		} else if (pwStr.equals("水丸")) {
			processingWay = 1;
			processChargesRL.setVisibility(View.VISIBLE);
		} else if (pwStr.equals("大蜜丸")) {
			processingWay = 6;
			processChargesRL.setVisibility(View.VISIBLE);
		} else if (pwStr.equals("小蜜丸")) {
			processingWay = 7;
			processChargesRL.setVisibility(View.VISIBLE);
		} else if (pwStr.equals("散剂")) {
			processingWay = 2;
			processChargesRL.setVisibility(View.VISIBLE);
		} else if (pwStr.equals("胶囊")) {
			processingWay = 8;
			processChargesRL.setVisibility(View.VISIBLE);
			processingRL0.setVisibility(View.GONE);
			usageRL.setVisibility(View.GONE);
			dosageRL.setVisibility(View.GONE);
		}
		// 散剂 keeps the dose and usage rows and oral use, unlike the other processed forms.
		if (processingWay != null && processingWay == 2) {
			processingRL0.setVisibility(View.VISIBLE);
			usageRL.setVisibility(View.VISIBLE);
			dosageRL.setVisibility(View.GONE);
			takeway = "口服";
			usageTV.setText("口服");
		}
		showProcessingView();
		if (processingWayTV != null) {
			processingWayTV.setText(pwStr);
		}
		Log.e("calPrescriptionPrice==", "cal==4");
		calPrescriptionPrice();
	}


	/**
	 * Only shows rows: 3 adds the tip and the excipients, and 1, 2, 6 and 7 show the
	 * processing-fee row.
	 */
	private void showProcessingView() {
		if (processingWay == 3) {
			processingWay = 3;
			usageTipTV.setVisibility(View.VISIBLE);
			fuliaoRL.setVisibility(View.VISIBLE);
			processChargesRL.setVisibility(View.VISIBLE);
		} else if (processingWay == 1) {
			processChargesRL.setVisibility(View.VISIBLE);
		} else if (processingWay == 6) {
			processChargesRL.setVisibility(View.VISIBLE);
		} else if (processingWay == 7) {
			processChargesRL.setVisibility(View.VISIBLE);
		} else if (processingWay == 2) {
			processChargesRL.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Back to plain daily doses: processingWay -1 and no processing.
	 */
	private void hideFuliaoView() {
		dailyTakeTimesTV.setText("剂，每剂分");
		processingWay = -1;
		processing = "";
		usageTipTV.setVisibility(View.GONE);
		fuliaoRL.setVisibility(View.GONE);
		processChargesRL.setVisibility(View.GONE);
	}


	// 选择与患者对比的 初始化数据库
	private void initPatientInfo(Patient patient, boolean changed) {
		if (patient == null) {
			patientAccountNo = "";
			fullnameET.setText("");
			mobileET.setText("");
			sexET.setText("");
			ageET.setText("");
			selectedPatientTV.setText("");

			if (actualPatientList != null) {
				actualPatientList.clear();
			}
			return;
		} else {
			if (UtilString.isBlank(actualPatientId)) {
				this.actualPatientStatus = 0;
				this.fullname = patient.getFullName();
				this.sex = patient.getSex();
				this.mobile = patient.getMobile();
				if (patient.getAge() != null && patient.getAge() > 0) {
					this.age = patient.getAge() + "";
				}
				try {
					// Stored actual patients fill in when the list has not come from the server
					// yet.
					if (actualPatientList == null || actualPatientList.size() <= 0) {
						loadActualPatientsFromLocal();
					}
					if (actualPatientList != null && actualPatientList.size() > 0) {
						for (ActualPatient ap : actualPatientList) {
							if (ap.getFullName() != null && patient.getFullName() != null
									&& ap.getFullName().equals(patient.getFullName())) {
								patient.setSex(ap.getSex());
								patient.setAge(ap.getAge());
								if (UtilString.isBlank(this.diagnosis)) {
									this.diagnosis = ap.getLatestDiagnosis();
								}
								if (UtilString.isNotBlank(this.diagnosis)) {
									initDiagnosis();
								}
								guardianId = ap.getGuardianId() != null ? ap.getGuardianId() + "" : "";
								finalDb.deleteByWhere(Patient.class, "accountNo='"
										+ String.valueOf(patient.getAccountNo()).replace("'", "''") + "'");// 删除
								patient.setDoctorAccountNo(doctorAccountNo);
								finalDb.save(patient);// 如果存在，则更新。否则插入
								break;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				patientAccountNo = patient.getAccountNo() == null ? "" : patient.getAccountNo();
				if (fullname == null) {
					fullname = "";
				}
				String tip = "" + fullname;
				if (sex == null || sex.trim().equals("")) {
					sex = "";
				} else {
					tip += "，" + sex;
				}
				ageET.setText("");
				// A missing or non-positive age empties the age field.
				Integer age1 = patient.getAge();
				if (age1 == null || age1 <= 0) {
					this.age = "";
				} else {
					this.age = age1 + "";
					Integer age0 = 0;
					try {
						age0 = Integer.valueOf(this.age);
					} catch (NumberFormatException e) {
					}
					if (age0 > 0) {
						tip += "，" + age0 + "岁";
						ageET.setText(age.trim());
						showGuardianInfo();
					}

				}
				initAgeInfoView(true);
				if (mobile == null || mobile.trim().equals("")) {
					mobile = "";
				} else {
					tip += "，" + mobile;
				}
			}
		}
		initActualPatientView();
	}


	/**
	 * With no registered patient the patient picker, delivery tip and chat rows are hidden.
	 */
	private void initActualPatientView() {
		if (this.unSelectPatient) {
			patientSelectedTV.setVisibility(View.GONE);
			selectedPatientRL.setVisibility(View.GONE);
			chatRL.setVisibility(View.GONE);
		} else {
			patientSelectedTV.setVisibility(View.VISIBLE);
		}
		initAgeInfoView(actualPatientStatus <= 0);

		fullnameET.setText(fullname);
		sexET.setText(sex);
		initDiagnosis();
	}


	/**
	 * Final validation before building the prescription; each failure toasts and stops. Decoction
	 * reads usage with the usageDailyTV prefix, so "隔日" and 1 give "隔日1剂"; processed forms give
	 * "每日N次". ZCY then checks discounts (message 101), while herbal types go straight to the
	 * preview.
	 */
	private void toPrescriptionConfirmView() {
		if (privateClinic != 2) {
			fullname = fullnameET.getText().toString();
			if (UtilString.isEmpty(fullname)) {
				Toast.makeText(PrescriptionAddActivity.this, "请输入患者姓名",
						Toast.LENGTH_SHORT).show();
				return;
			}
			sex = sexET.getText().toString().trim();
			if (UtilString.isEmpty(sex)) {
				Toast.makeText(PrescriptionAddActivity.this, "请选择患者性别",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// age
			age = ageET.getText().toString().trim();
			if (UtilString.isEmpty(age)) {
				Toast.makeText(PrescriptionAddActivity.this, "请输入患者年龄",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// diagnosis
			if (UtilString.isEmpty(diagnosis)) {
				forceDialog = new DialogMsgOpt(context, "请选择诊断病名", "确定",
						new View.OnClickListener() {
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
		if (drugList == null || drugList.size() <= 0) {
			Toast.makeText(PrescriptionAddActivity.this, "请添加药方",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			if (processingWay <= 0) {
				qty = qtyET.getText().toString();
				if (UtilString.isEmpty(qty)) {
					Toast.makeText(PrescriptionAddActivity.this, "请输入剂数",
							Toast.LENGTH_SHORT).show();
					return;
				}
				takeTimesDaily = processingTimesTV.getText().toString();
				if (UtilString.isBlank(takeTimesDaily)) {
					Toast.makeText(PrescriptionAddActivity.this, "请输入每日服用剂数",
							Toast.LENGTH_SHORT).show();
					return;
				}
				String usageDailys = usageDailyTV.getText().toString();
				if (UtilString.isBlank(usageDailys)) {// 每日服用
					usageDailys = "每日";
				}
				usage = usageDailys + takeTimesDaily + "剂";
				takeQty = drugTimesTV.getText().toString();
				if (UtilString.isBlank(takeQty)) {
					Toast.makeText(PrescriptionAddActivity.this, "请输入每剂分几次服用",
							Toast.LENGTH_SHORT).show();
					return;
				}
				String pUnit = processingUnitTV.getText().toString();
				dosage = "每剂分" + takeQty + pUnit;
			} else {
				qty = qtyET.getText().toString();
				if (UtilString.isEmpty(qty)) {
					Toast.makeText(PrescriptionAddActivity.this, "请输入剂数",
							Toast.LENGTH_SHORT).show();
					return;
				}
				takeTimesDaily = processingTimesTV.getText().toString();
				if (UtilString.isBlank(takeTimesDaily)) {
					Toast.makeText(PrescriptionAddActivity.this, "请输入每日服用次数",
							Toast.LENGTH_SHORT).show();
					return;
				}
				usage = "每日" + takeTimesDaily + "次";
				takeQty = drugTimesTV.getText().toString();
				if (UtilString.isBlank(takeQty)) {
					Toast.makeText(PrescriptionAddActivity.this, "请输入每次服用数量",
							Toast.LENGTH_SHORT).show();
					return;
				}
				String pUnit = processingUnitTV.getText().toString();
				dosage = "每次" + takeQty + pUnit;
			}
		}
		// 处方名字
		prescriptionName = preNameET.getText().toString().trim();

		// 问诊费
		if (UtilString.isEmpty(inquiryFee)) {
			inquiryFee = "0";
		}

		// submitPP is what toPreviewPage later sends.
		submitPP = genPrescription();
		if (drugType.equals("ZCY")) {// 校验药品优惠
			showLoadingDialog("处理中");
			new checkDrugDiscountThread().start();
		} else {
			gotoAddPage();
		}
	}


	/**
	 * 从输入框重新读取处方基本信息
	 */
	private void genPPOtherInfo() {
		// fullname
		fullname = fullnameET.getText().toString();

		// sex
		sex = sexET.getText().toString().trim();

		// age
		age = ageET.getText().toString().trim();
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			if (processingWay <= 0) {
				qty = qtyET.getText().toString();
				takeTimesDaily = processingTimesTV.getText().toString();
				if (UtilString.isNotBlank(takeTimesDaily)) {
					usage = "每日" + takeTimesDaily + "剂";
				}
				takeQty = drugTimesTV.getText().toString();
				if (UtilString.isNotBlank(takeQty)) {
					String pUnit = processingUnitTV.getText().toString();
					dosage = "每剂分" + takeQty + pUnit;
				}
			} else {
				qty = qtyET.getText().toString();
				takeTimesDaily = processingTimesTV.getText().toString();
				if (UtilString.isNotBlank(takeTimesDaily)) {
					usage = "每日" + takeTimesDaily + "次";
				}
				takeQty = drugTimesTV.getText().toString();
				if (UtilString.isNotBlank(takeQty)) {
					String pUnit = processingUnitTV.getText().toString();
					dosage = "每次" + takeQty + pUnit;
				}
			}
		}

		// 处方名字
		prescriptionName = preNameET.getText().toString().trim();

		// 问诊费
		if (UtilString.isEmpty(inquiryFee)) {
			inquiryFee = "0";
		}
	}


	/**
	 * The total sent is the price less discountPrice: "100.0" minus 12.5 gives 87.5, and when
	 * parsing fails the undiscounted text is kept. qty and inquiryFee must parse as numbers here.
	 */
	private Prescription genPrescription() {
		String totalPrice = this.totalPrice;
		try {
			double totalTemp = Double.valueOf(totalPrice) - discountPrice;
			totalPrice = ""
					+ NumberUtils.numberFormat(totalTemp, 2);
		} catch (Exception e) {

		}
		Prescription pp = new Prescription();
		pp.setPatientAccountNo(patientAccountNo);
		pp.setFullname(fullname);
		pp.setMobile(mobile);
		pp.setAge(age);
		pp.setAgeUnit(ageUnit);
		pp.setSex(sex);
		pp.setDrugType(drugType);
		pp.setProcessingWay(processingWay);
		pp.setUsage(usage);
		pp.setDosage(dosage);
		pp.setPrescriptionName(prescriptionName);
		pp.setInquiryFee(Double.valueOf(inquiryFee));
		pp.setQty(Integer.valueOf(qty));
		pp.setTakeMedicineTime(takeMedicineTime);
		pp.setDoctorAdvice(doctorAdvice);
		pp.setMemo(remark);
		pp.setItems(drugList);
		pp.setDiagnosis(diagnosis);// 诊断
		pp.setUnitPrice(unitPrice);
		pp.setProcessing(processing);
		pp.setTakeway(takeway);
		pp.setTakeQty(takeQty);
		pp.setTakeTimesDaily(takeTimesDaily);
		pp.setProcessingUnit(processingUnit);
		pp.setTotalPrice(totalPrice);
		pp.setUsageDateRange(usageDateRange);
		pp.setDiabetes(diabetes);
		pp.setFuliao(fuliao == null ? "" : fuliao);
		pp.setActualPatientId(actualPatientId);
		pp.setGuardianId(guardianId);
		pp.setGuardianFullname(guardianFullnameET.getText().toString());
		pp.setGuardianRelation(guardianRelation);
		pp.setRelationName(relationName);
		return pp;
	}


	/**
	 * Message 101. Drugs in changedIds take the new discount quantity, flag and rate, the price is
	 * recomputed, and a dialog lists their names before going on. No changes, a non-ACK reply or a
	 * parse error go straight to the preview.
	 */
	private void afterCheckDrugDiscount(String resp) {
		try {
			JSONObject re = new JSONObject(resp);
			String errorCode = re.getString("errorCode");
			if (errorCode.equals("ACK")) {
				JSONArray drugsJSON = re.getJSONArray("drugs");
				JSONArray changedArr = re.getJSONArray("changedIds");
				if (changedArr != null && changedArr.length() > 0) {
					Map<String, String> changedDrugsMap = new HashMap<String, String>();
					for (int i = 0; i < changedArr.length(); i++) {
						changedDrugsMap.put(changedArr.getString(i),
								changedArr.getString(i));
					}
					Map<String, JSONObject> drugsMap = new HashMap<String, JSONObject>();
					for (int i = 0; i < drugsJSON.length(); i++) {
						JSONObject json = drugsJSON.getJSONObject(i);
						drugsMap.put(json.getString("drugId"), json);
					}
					String changedTips = "";
					for (Drug d : drugList) {
						if (changedDrugsMap.containsKey(d.getDrugId() + "")) {
							changedTips += d.getDrugName() + "\n";
							JSONObject json = drugsMap.get(d.getDrugId() + "");
							if (json != null) {
								d.setDiscountQty(json.getInt("discountQty"));
								d.setDiscounted(json.getInt("discounted"));
								d.setDiscountRate(json
										.getDouble("discountRate"));
							}
						}
					}
					drugSelectedAdapter.notifyDataSetChanged();
					Log.e("calPrescriptionPrice==", "cal==5");
					calPrescriptionPrice();

					changedTips += "\n是否继续提交处方？";
					existDialog = new DialogSelect(context, changedTips,
							"以下药品优惠发生变化", "继续", "取消", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									switch (v.getId()) {
									case R.id.rl_cancel:
										existDialog.dismiss();
										break;
									case R.id.rl_confirm:
										existDialog.dismiss();
										gotoAddPage();
										break;
									}
								}
							});
					existDialog.show();
					return;
				}
			}
		} catch (JSONException e) {
		}
		gotoAddPage();
	}


	private void gotoAddPage() {
		toPreviewPage();
	}


	/**
	 * Request 50; an OK result closes this screen too.
	 */
	private void toPreviewPage() {
		Intent i = new Intent();
		i.setClass(PrescriptionAddActivity.this, PrescriptionPreviewActivity.class);
		i.putExtra("prescription", submitPP);
		i.putExtra("unSelectPatient", unSelectPatient);
		i.putExtra("relatedOrderNo", this.relatedOrderNo == null ? ""
				: this.relatedOrderNo);
		i.putExtra("discount", discount);
		i.putExtra("entryClass", entryClass);
		i.putExtra("entryObjectId", entryObjectId);
		i.putExtra("sendWay", sendWay == null ? "" : sendWay);
		if (privateClinic != null) {
			i.putExtra("privateClinic", privateClinic);
		}
		if (UtilString.isNotBlank(groupType)) {
			i.putExtra("groupNo", groupNo);
			i.putExtra("groupType", groupType);
			i.putExtra("groupName", groupName);
		}
		i.putExtra("fromPage", fromPage == null ? "" : fromPage);
		i.putExtra("draftId", draftId == null ? "" : draftId);
		i.putExtra("fromIndex", fromIndex == null ? "" : fromIndex);

		startActivityForResult(i, 50);
	}


	/**
	 * Fixes the dose inputs before pricing. ZY processed forms send what the fields hold, even
	 * blanks; decoction and KLJ default to 1 a day and 2 takes. Herbal qty comes from qtyET, so an
	 * empty field stops here; ZCY defaults qty to 1. Each call starts a new GetPriceThread, and
	 * nothing cancels an earlier one.
	 */
	private void calPrescriptionPrice() {
		if (drugType.equals("ZY")) {
			if (processingWay != null && processingWay > 0) {
				takeTimesDaily = processingTimesTV.getText().toString();
				takeQty = drugTimesTV.getText().toString();
			} else {
				if (UtilString.isBlank(takeTimesDaily)) {
					takeTimesDaily = "1";
				}
				if (UtilString.isBlank(takeQty)) {
					takeQty = "2";
				}
			}
			qty = qtyET.getText().toString();
		} else if (drugType.equals("KLJ")) {
			if (UtilString.isBlank(takeTimesDaily)) {
				takeTimesDaily = "1";
			}
			if (UtilString.isBlank(takeQty)) {
				takeQty = "2";
			}
			qty = qtyET.getText().toString();
		} else {
			takeTimesDaily = "";
			takeQty = "";
			if (UtilString.isBlank(qty)) {
				qty = "1";
			}
		}
		if (UtilString.isBlank(qty)) {
			return;
		}
		new GetPriceThread().start();
	}


	/**
	 * Called on the price thread. Prices [0, 30, -1] give the labels 免费, ¥30 and 自定义; a bad item
	 * stops the rest of the list.
	 */
	private void initMedicalServiceFee(JSONArray arr) {
		serviceFeeList.clear();
		serviceFeeOptions.clear();
		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject json = arr.getJSONObject(i);
				int price = json.getInt("price");
				String feeStr = price == 0 ? "免费" : price == -1 ? "自定义"
						: "¥" + price;
				serviceFeeList.add(feeStr);
				OptionVO o = new OptionVO(feeStr, "" + price, "" + price);
				serviceFeeOptions.add(o);
			}
		} catch (Exception e) {
		}
	}


	// -------------------就诊人------------------

	private void loadGuardians() {
		if (TextUtils.isEmpty(patientAccountNo)) {
			return;
		}
		new LoadGuardiansThread().start();
		if (actualPatientList != null && actualPatientList.size() > 0) {
			for (ActualPatient sub : actualPatientList) {
				if (fullname != null && fullname.equals(sub.getFullName())) {
					if (UtilString.isNotBlank(sub.getLatestDiagnosis())){
						diagnosis = sub.getLatestDiagnosis();
					}
					break;
				}
			}
		}
		diagnosisTV.setText(diagnosis);
	}


	private void addNewActualPatient() {
		ActualPatient newPatient = new ActualPatient();
		newPatient.setFullName("新增就诊人");
		actualPatientList.add(newPatient);
	}


	/**
	 * Removes the stored actual patients of this patient before the fresh ones are saved.
	 */
	private void deleteActualPatient() {
		try {
			finalDb.deleteByWhere(ActualPatient.class, "patientAccountNo='"
					+ (patientAccountNo == null ? null : patientAccountNo.replace("'", "''")) + "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Newest id first; a null result becomes an empty list.
	 */
	private void loadActualPatientsFromLocal() {
		actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(
				ActualPatient.class, "patientAccountNo='"
						+ (patientAccountNo == null ? null : patientAccountNo.replace("'", "''"))
						+ "'", "actualPatientId desc");
		if (actualPatientList == null) {
			actualPatientList = new ArrayList<ActualPatient>();
		}
	}


	/**
	 * Message 13. A drug with lockUsage 1 cannot change frequency. With no items yet, a load
	 * starts whose message 21 opens the picker.
	 */
	private void showTakeTimeSelectForXY(String drugId) {

		currentDrugId = drugId;
		if (UtilString.isBlank(currentDrugId)) {
			return;
		}
		if (drugList != null && !UtilString.isBlank(currentDrugId)) {
			for (Drug drug : drugList) {
				boolean b = drug.getDrugId().equals(currentDrugId);
				if (b && drug.getLockUsage() != null
						&& drug.getLockUsage() == 1) {
					Toast.makeText(context, "该药品用药频率不可修改",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}

		if (takeTimeItems.size() <= 0) {
			takeTimeReset = 1;
			new getTakeMedicineFrequencyThread().start();
		} else {
			popupTakeTimeDialog();
		}
	}


	/**
	 * External-use drugs (外用) get the external list; request 17 applies the choice to
	 * currentDrugId.
	 */
	private void popupTakeTimeDialog() {
		String takeway = "";
		for (Drug drug : drugList) {
			if (drug.getDrugId().contentEquals(currentDrugId)) {
				takeway = drug.getTakeway();
			}
		}
		Intent mIntent = new Intent();
		if (takeway != null && takeway.contentEquals("外用")) {
			mIntent.putStringArrayListExtra("list", takeTimeItemsWaiyong);
		} else {
			mIntent.putStringArrayListExtra("list", takeTimeItems);
		}
		mIntent.setClass(context, BottomGridViewSelectActivity.class);
		startActivityForResult(mIntent, 17);
	}



	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), 0);
	}


	/**
	 * Dismisses any open dialog before the activity goes.
	 */
	@Override
	protected void onDestroy() {
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		if (dialogCustom != null) {
			dialogCustom.dismiss();
		}
		super.onDestroy();
	}


    /**
     * Message 92: dayTips goes to every drug with the reply's id.
     */
    private void parseDrugUseDays(final String resultJsonStr) {
        try {
            Log.e("预计用药天数===", resultJsonStr);
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                String drugId = json.getString("drugId");
                String dayTips = json.getString("dayTips");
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
     * Message 90. Drugs are deduplicated by id, the strip shows when any remain, and the first tag
     * becomes the target of the view-recommendation link. Non-ACK replies and parse errors hide
     * the strip.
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
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.recomDrugRL.setVisibility(View.GONE);
    }


    /**
     * The placeholder shows while loading, and thumbnail(0.2f) loads a fifth-size preview first.
     */
    private void downloadPic(ImageView imgv, String downUrl) {
        downUrl = MyApplication.getInstance().parseAnanUrl(downUrl);

        Glide.with(this.context)
                .load(downUrl)
                .thumbnail(0.2f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.drug_list_default)
                .into(imgv);
    }


    /**
     * Message 31: ACK hides the draft banner, otherwise errorMsg is toasted.
     */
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


    /**
     * Message 32. With a draft id, showPreDraft "Y" applies the draft at once; otherwise the
     * banner offers it by name.
     */
    private void afterGetDraft(final String resultJsonStr) {
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                draftId = json.getString("draftId");
                if (UtilString.isNotBlank(draftId)) {
                    draftJson = json.getJSONObject("draftJson");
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


    /**
     * Message 33 shows a general banner when the server reports an existing draft.
     */
    private void afterCheckDraftNum(final String resultJsonStr) {
        try {
            Log.e("是否有草稿===", resultJsonStr);
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                String result = json.getString("result");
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
     * Appends to drugList without clearing, skipping ids repeated within the array.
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


    /**
     * Sends the drug's quantity, takeway, frequency text, amount and unit; the reply arrives in
     * onSuccess.
     */
    private void calUseDays(Drug drug) {
        Map<String, String> requestMap = new HashMap<String, String>();
        requestMap.put("fromAccountNo", this.doctorAccountNo);
        requestMap.put("fromAccountType", "doctor");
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
        webUtils.asynPost("https://m.clinic.example/gateway/calDrugUsedDays.action",
                requestMap, this);
    }



    /**
     * Only the usage-day reply is handled; it is passed to the handler as message 92 and parsed
     * there.
     */
    @Override
    public void onSuccess(String url, String txt) {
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


    /**
     * Each touch-down clears focus, which also fires the name field's blur listener and its draft
     * request.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            final View view = getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * The local draft is deleted first, using the key for the current processing way, before
     * initViewByJson(null) resets the form.
     */
    private void clearPre() {
        this.delDraftCacheVO();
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


    /**
     * Reads the form, writes a JSON snapshot and replaces the stored row for this doctor, patient
     * key and drug type. processingWay is stored only for ZY; any exception drops the save.
     */
    private void savePreDraftLocal() {
        try {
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
            json.put("inquiryFee", inquiryFee == null ? (Object) Double.valueOf(0.0) : inquiryFee);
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
            vo.setPatientKey(genDraftPatientKey());
            vo.setDrugType(genDraftDrugType());
            vo.setDataJson(json.toString());
            this.delDraftCacheVO();
            finalDb.save(vo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Entry from the index always uses "preonline", as does a form without a patient account.
     */
    private String genDraftPatientKey() {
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
        // ZY with processingWay 3 gives "ZY_3", and 0 or -1 give "ZY_0"; other types stay as they
        // are.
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


    /**
     * Removes the row matching this doctor, patient key and drug type, with quotes doubled in each
     * value.
     */
    private void delDraftCacheVO() {
        try {
            finalDb.deleteByWhere(DraftCacheVO.class,
                    "doctorAccountNo='" + String.valueOf(doctorAccountNo).replace("'", "''")
                    + "' and patientKey='" + String.valueOf(genDraftPatientKey()).replace("'", "''")
                    + "' and drugType='" + String.valueOf(genDraftDrugType()).replace("'", "''") + "' ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the first matching row or null.
     */
    private DraftCacheVO getDraftCacheVO() {
        try {
            // The lookup key is worked out here without the fromIndex check that
            // genDraftPatientKey applies. When fromIndex is "Y" and a patient account is set,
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


    /**
     * Reads the fields that savePreDraftLocal stores.
     */
    private void updateFieldValue() {
        fullname = fullnameET.getText().toString();
        sex = sexET.getText().toString().trim();
        age = ageET.getText().toString().trim();
        if (drugType.equals("ZY") || drugType.equals("KLJ")) {
            qty = qtyET.getText().toString();
            takeTimesDaily = processingTimesTV.getText().toString();
            takeQty = drugTimesTV.getText().toString();
        }
        prescriptionName = preNameET.getText().toString().trim();
    }


    /**
     * A failed day request is dropped, and the drug keeps its previous day text.
     */
    @Override
    public void onFailure(String txt) {

    }


    @Override
    public void onLoading(long count, long current) {

    }



    /**
     * Clicks from the recommended strip. The add button's tagged Medicine is added once with
     * quantity 1 and the price refreshed, and the toast shows even when it was already present.
     * Other tagged views open the drug's instructions.
     */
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
            tag = v.getTag();// 查看
            if (tag != null && tag instanceof Medicine) {
                this.gotoDrugInfo(((Medicine) tag).getDrugId());
            }
        }
    }


    /**
     * The reply, even a null one, goes to message 37; an exception sends nothing.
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


    /**
     * The reply goes to message 33.
     */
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


    /**
     * Asks for a draft by draftId when one is set, else by patient and type; the reply goes to
     * message 32.
     */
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


    /**
     * Listed drugs are sold out: their stockQty is set to 0 on this thread and message 15 shows
     * the dialog. With none, message 14 continues to toPrescriptionConfirmView after a one-second
     * pause. Non-ACK and empty replies send message 16 with errorMsg, exceptions a network text.
     */
    private class checkDrugStockThread extends Thread {
        @Override
        public void run() {
            Message msg;
            String errorCode = "", errorMsg = "";
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("patientAccountNo", patientAccountNo);
                params.put("drugType", drugType);
                params.put("dataJson", dataJson);
                String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.rx-gateway.example/gateway/checkDrugStock.action", params);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("获取处方药品明细返回值", responseStr);
                    JSONObject jsonObject = new JSONObject(responseStr);
                    errorCode = jsonObject.getString("errorCode");
                    errorMsg = jsonObject.getString("errorMsg");
                    if (errorCode != null && errorCode.equals("ACK")) {

                        if (jsonObject.has("drugs")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("drugs");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // the drugs in the reply are out of stock
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jo = jsonArray.getJSONObject(j);
                                    String newKucun = jo.getString("drugId");
                                    for (Drug drug : drugList) {
                                        if (drug.getDrugId().equals(newKucun)) {
                                            drug.setStockQty(0);
                                        }
                                    }
                                }
                                msg = handler.obtainMessage(15);
                                msg.getData().putString("errorMsg", errorMsg);
                                msg.sendToTarget();
                                return;
                            }
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(14);
                        return;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }
            msg = handler.obtainMessage(16);
            msg.getData().putString("errorMsg", errorMsg);
            msg.sendToTarget();
        }
    }


    /**
     * Posts the drug list for a discount check. Only a non-empty reply reaches the handler, as
     * message 101 with the raw JSON; an empty reply or an exception sends message 2 with a network
     * error text, which closes the loading dialog.
     */
    private class checkDrugDiscountThread extends Thread {
        @Override
        public void run() {
            try {
                String responseStr = null;
                Map<String, String> map = new HashMap<>();
                map.put("doctorAccountNo", doctorAccountNo);
                map.put("dataJson", JsonUtil.getDrugJson(drugList));
                map.put("drugType", drugType);
                responseStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.rx-gateway.example/gateway/checkDrugDiscount.action", map);
                if (responseStr != null && responseStr.length() > 0) {
                    Message msg = handler.obtainMessage(101);
                    msg.getData().putString("resultJsonStr", responseStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(2);
            msg.getData().putString("errorMsg", "网络异常,请稍后再试");
            handler.sendMessage(msg);
            super.run();
        }
    }


    /**
     * Fills pricesList and always ends with message 20, which opens the fee picker even when
     * loading failed.
     */
    private class getPrescriptionInquiryFeeInfoThread extends Thread {
        @Override
        public void run() {
            try {
                String responseStr = null;
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("drugType", drugType);
                responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.rx-gateway.example/gateway/getPrescriptionInquiryFeeInfo.action", map);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("获取处方药品明细返回值", responseStr);
                    JSONObject jsonObject = new JSONObject(responseStr);
                    if (jsonObject.has("prices")) {
                        JSONArray prices = jsonObject.getJSONArray("prices");
                        pricesList.clear();
                        for (int i = 0; i < prices.length(); i++) {
                            pricesList.add(prices.getString(i));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(20);
        }
    }


    /**
     * Replaces each list only when its key is present. takeWayItems also fill takeWayMap and send
     * message 26; takeTimeReset 1 sends message 21.
     */
    private class getTakeMedicineFrequencyThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map;
                String responseStr;
                map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("drugType", drugType);
                responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.rx-gateway.example/gateway/getTakeMedicineFrequencyItemsV2.action", map);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("用药频率", responseStr);
                    JSONObject jsonObject = new JSONObject(responseStr);
                    if (jsonObject.has("kfItems")) {
                        takeTimeItems.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("kfItems");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            takeTimeItems.add(jsonArray.getString(i));
                        }
                    }
                    if (jsonObject.has("wyItems")) {
                        takeTimeItemsWaiyong.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("wyItems");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            takeTimeItemsWaiyong.add(jsonArray.getString(i));
                        }
                    }
                    if (jsonObject.has("takeUnitItems")) {
                        takeUnitItems.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("takeUnitItems");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            takeUnitItems.add(jsonArray.getString(i));
                        }
                    }
                    if (jsonObject.has("takeWayItems")) {
                        takeWayList.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("takeWayItems");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject o = jsonArray.getJSONObject(i);
                            takeWayMap.put(o.getString("takeValue"), o.getInt("takeType"));
                            takeWayList.add(o.getString("takeValue"));
                        }
                        handler.sendEmptyMessage(26);
                    }
                    if (takeTimeReset == 1) {
                        handler.sendEmptyMessage(21);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Adapter of the recommended-drug strip. Each view is inflated anew and its parts are tagged
     * with their Medicine, so the activity's onClick can add it or open its details.
     */
    private class DrugBuyAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<Medicine> mList;
        private final Context context;

        DrugBuyAdapter(Context context, List<Medicine> mList) {
            super();
            inflater = LayoutInflater.from(context);
            this.mList = mList;
            this.context = context;
        }

        @Override
        public int getCount() {
            if (mList != null)
                return mList.size();
            else
                return 0;
        }

        @Override
        public Medicine getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(
                    R.layout.adapter_prescribe_right_drug_recom, null);
            TextView name = convertView.findViewById(R.id.name);
            TextView format = convertView.findViewById(R.id.format);
            TextView tv_spec = convertView.findViewById(R.id.tv_spec);
            ImageView iv_member_icon = (ImageView) convertView
                    .findViewById(R.id.iv_member_icon);
            TextView tv_supplier = (TextView) convertView
                    .findViewById(R.id.tv_supplier);
            RelativeLayout plus_iv = (RelativeLayout) convertView
                    .findViewById(R.id.plus_iv);
            RelativeLayout rl = (RelativeLayout) convertView
                    .findViewById(R.id.rl_add_qty);
            ImageView iv_star1 = (ImageView) convertView
                    .findViewById(R.id.iv_star1);
            ImageView iv_star2 = (ImageView) convertView
                    .findViewById(R.id.iv_star2);
            ImageView iv_star3 = (ImageView) convertView
                    .findViewById(R.id.iv_star3);
            ImageView iv_star4 = (ImageView) convertView
                    .findViewById(R.id.iv_star4);
            ImageView iv_star5 = (ImageView) convertView
                    .findViewById(R.id.iv_star5);
            LinearLayout ll_stars = (LinearLayout) convertView
                    .findViewById(R.id.ll_stars);
            try {
                Medicine m = getItem(position);
                downloadPic(iv_member_icon, m.getPic());
                plus_iv.setTag(R.id.plus_iv, m);
                plus_iv.setOnClickListener(PrescriptionAddActivity.this);
                iv_member_icon.setOnClickListener(PrescriptionAddActivity.this);
                name.setOnClickListener(PrescriptionAddActivity.this);
                tv_spec.setOnClickListener(PrescriptionAddActivity.this);
                tv_supplier.setOnClickListener(PrescriptionAddActivity.this);
                format.setOnClickListener(PrescriptionAddActivity.this);
                iv_member_icon.setTag(m);
                name.setTag(m);
                tv_spec.setTag(m);
                tv_supplier.setTag(m);
                format.setTag(m);
                if (m != null) {
                    if (m.getName() != null) {
                        name.setText(m.getName());
                    }

                    if (m.getSpec() != null) {
                        tv_spec.setText(m.getSpec() + "/" + m.getUnit());
                    }
                    if (m.getSupplier() != null) {
                        tv_supplier.setText(m.getSupplier());
                    }
                    // A price of 12.0 shows as ¥12; green marks a custom price, red the normal
                    // one.
                    if (m != null && m.getUnitPrice() != null
                            && m.getUnitPrice() > 0) {
                        String p = m.getUnitPrice() + "";
                        if (p != null && p.endsWith(".0")) {
                            p = p.substring(0, p.indexOf(".0"));
                        }
                        format.setText("¥" + p);
                        if (m.getCustomPrice() != null
                                && m.getCustomPrice() > 0) {
                            format.setTextColor(context.getResources().getColor(
                                    R.color.green_default));
                        } else {
                            format.setTextColor(context.getResources().getColor(
                                    R.color.news_lucky_red));
                        }
                    }
                    // rating shown as stars, capped at 5
                    Double xingji = m.getStarV2();
                    if (xingji == null) {
                        xingji = 0.0;
                    }
                    if (xingji > 5) {
                        xingji = 5.0;
                    }
                    // Whole stars plus the remainder: 3.5 gives three full stars and a half
                    // fourth, 4.0 gives four with the fifth hidden, and 0 hides the whole row.
                    Integer one = xingji.intValue();
                    if (xingji == null) {
                        one = 0;
                    }
                    Double b = xingji - one * 1.0;
                    if (one >= 0) {

                        ll_stars.setVisibility(View.VISIBLE);
                        iv_star5.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_comment_fullstar3x));
                        iv_star4.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_comment_fullstar3x));
                        iv_star3.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_comment_fullstar3x));
                        iv_star2.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_comment_fullstar3x));
                        iv_star1.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_comment_fullstar3x));
                        if (one == 5) {
                            iv_star5.setVisibility(View.VISIBLE);
                            iv_star4.setVisibility(View.VISIBLE);
                            iv_star3.setVisibility(View.VISIBLE);
                            iv_star2.setVisibility(View.VISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);

                        } else if (one == 4) {
                            iv_star5.setVisibility(View.INVISIBLE);
                            if (b <= 0) {
                                iv_star5.setVisibility(View.INVISIBLE);
                            } else {
                                iv_star5.setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.icon_comment_halfstar3x));
                                iv_star5.setVisibility(View.VISIBLE);
                            }
                            iv_star4.setVisibility(View.VISIBLE);
                            iv_star3.setVisibility(View.VISIBLE);
                            iv_star2.setVisibility(View.VISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);

                        } else if (one == 3) {
                            iv_star5.setVisibility(View.INVISIBLE);
                            if (b <= 0) {
                                iv_star4.setVisibility(View.INVISIBLE);
                            } else {
                                iv_star4.setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.icon_comment_halfstar3x));
                                iv_star4.setVisibility(View.VISIBLE);
                            }
                            iv_star3.setVisibility(View.VISIBLE);
                            iv_star2.setVisibility(View.VISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);
                        } else if (one == 2) {
                            iv_star5.setVisibility(View.INVISIBLE);
                            iv_star4.setVisibility(View.INVISIBLE);
                            if (b <= 0) {
                                iv_star3.setVisibility(View.INVISIBLE);
                            } else {
                                iv_star3.setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.icon_comment_halfstar3x));
                                iv_star3.setVisibility(View.VISIBLE);
                            }
                            iv_star2.setVisibility(View.VISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);
                        } else if (one == 1) {
                            iv_star5.setVisibility(View.INVISIBLE);
                            iv_star4.setVisibility(View.INVISIBLE);
                            iv_star3.setVisibility(View.INVISIBLE);
                            // For one == 1 a remainder under 0.5 shows one full star, while 0.5
                            // or more adds a half star.
                            if (b < 0.5) {
                                iv_star2.setVisibility(View.INVISIBLE);
                                iv_star1.setVisibility(View.VISIBLE);
                            } else {
                                iv_star2.setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.icon_comment_halfstar3x));
                                iv_star2.setVisibility(View.VISIBLE);
                                iv_star1.setVisibility(View.VISIBLE);
                            }
                        } else if (one == 0) {
                            iv_star5.setVisibility(View.INVISIBLE);
                            iv_star4.setVisibility(View.INVISIBLE);
                            iv_star3.setVisibility(View.INVISIBLE);
                            iv_star2.setVisibility(View.INVISIBLE);
                            if (b <= 0) {
                                ll_stars.setVisibility(View.INVISIBLE);
                            } else {
                                iv_star1.setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.icon_comment_halfstar3x));
                                iv_star1.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        ll_stars.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Resources.NotFoundException e2) {
                e2.printStackTrace();
            }
            return convertView;
        }

    }


    /**
     * The user's type switch: converts dataJson to toDrugType. The reply goes to message 215, an
     * empty reply or exception to message 16.
     */
    private class checkDrugTypeMatchThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("drugType", drugType);
                map.put("toDrugType", toDrugType);
                map.put("dataJson", dataJson);
                String result = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.rx-gateway.example/gateway/checkDrugTypeMatch.action", map);
                if (UtilString.isNotBlank(result)) {
                    Log.e("检查类型", result);
                    Message msg = handler.obtainMessage(215);
                    msg.getData().putString("responseStr", result);
                    msg.sendToTarget();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(16);
            msg.getData().putString("errorMsg", "药品类型切换失败");
            msg.sendToTarget();
        }
    }


    /**
     * The same request with toDrugTypeForCall as the target, used after loading drugs of another
     * type.
     */
    private class checkDrugTypeMatchForCallThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("drugType", drugType);
                map.put("toDrugType", toDrugTypeForCall);
                map.put("dataJson", dataJson);
                String result = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.rx-gateway.example/gateway/checkDrugTypeMatch.action", map);
                if (UtilString.isNotBlank(result)) {
                    Log.e("检查类型", result);
                    Message msg = handler.obtainMessage(215);
                    msg.getData().putString("responseStr", result);
                    msg.sendToTarget();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(16);
            msg.getData().putString("errorMsg", "药品类型切换失败");
            msg.sendToTarget();
        }
    }


    /**
     * Guardians are replaced only when the reply lists some. Message 997 refreshes the guardian
     * views, then message 11 runs the actual-patient sync again.
     */
    private class LoadGuardiansThread extends Thread {
        @Override
        public void run() {
            try {
                if (TextUtils.isEmpty(patientAccountNo))
                    return;
                if (TextUtils.isEmpty(doctorAccountNo))
                    return;
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);
                String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.rx-gateway.example/gateway/getPatientGuardians.action", map);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("获取监护人返回值", responseStr);
                    JSONObject jsonObject = new JSONObject(responseStr);
                    String errorCode = jsonObject.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("guardians");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            guardianList.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                Guardian g = new Gson().fromJson(jsonObject2.toString(), Guardian.class);
                                if (g != null) {
                                    guardianList.add(g);
                                }
                            }
                        }
                    }
                }
                handler.sendEmptyMessage(997);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(11);
            super.run();
        }
    }


    /**
     * Message 90 carries the reply; an empty reply or an exception sends 91, which hides the
     * strip.
     */
    private class loadCyDrugsThread extends Thread {
        @Override
        public void run() {
            try {
                String responseStr;
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);

                responseStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.rx-gateway.example/gateway/getDeptRecommendDrugs.action", map);
                if (responseStr != null && responseStr.length() > 0) {
                    Message msg = handler.obtainMessage(90);
                    msg.getData().putString("resultJsonStr", responseStr);
                    handler.sendMessage(msg);
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(91);
            super.run();
        }
    }

    // 询问处方价格的线程
    private class GetPriceThread extends Thread{
        /**
         * Sends the dose count, fee, dataJson and dose inputs, plus processingWay: always for ZY,
         * and for KLJ only when it is 3, since && binds before ||. Message 8 has no case but
         * triggers hideLoadingDialog. On ACK the fields are refreshed, message 995 redraws the
         * discount and message 1 the totals; other replies send message 2.
         */
        public void run(){
        	String errorMsg="";
        	String result="";
        	try {           		
        		Map<String,String> params = new HashMap<String, String>();
        		params.put("fromAccountNo", doctorAccountNo);
        		params.put("qty", ""+qty);
        		params.put("drugType", drugType);
        		if (inquiryFee != null) {
        			params.put("inquiryFee", ""+inquiryFee);
				}

                if (drugType != null && (drugType.equals("ZY") || (drugType.equals("KLJ"))
                        && processingWay != null && (processingWay.intValue() == 3))){
                    params.put("processingWay", "" + String.valueOf(processingWay));
                }
        		params.put("dataJson", dataJson != null? dataJson : "");
        		params.put("takeQty", takeQty != null? takeQty : "");
                params.put("takeTimesDaily", takeTimesDaily != null? takeTimesDaily : "");
        		if (privateClinic != null) {
        			params.put("privateClinic", ""+String.valueOf(privateClinic));
				}
        		if (defaultDiscountId != null) {
        			params.put("discountId", ""+String.valueOf(defaultDiscountId));
        		}
        		params.put("serviceFeeOpt", "v2");// 诊疗费选项版本
        		// The 15-second timeout is set on the instance getInstance returns.
        		WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15000);
                String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/calPrescription.action", params);
                handler.sendEmptyMessage(8);
                if (responseStr != null && responseStr.length()>0) {
    				Log.e("获取处方价格返回值", responseStr);
    				JSONObject jsonObject = new JSONObject(responseStr);
        			String code = jsonObject.getString("errorCode");
        			errorMsg = jsonObject.getString("errorMsg");
        			result = JsonUtil.getJsonStr(jsonObject, "result");
        			if (code != null && code.equals("ACK")) {
        				drugPrice = jsonObject.getString("drugPrice");
                        totalPrice = jsonObject.getString("totalPrice");
        				unitPrice = jsonObject.getString("unitPrice");
                        sbfError = "";
                        if (jsonObject.has("sbfError")){
                            sbfError = jsonObject.getString("sbfError");
                        }
                        // 使用了折扣的库存数
                        if (jsonObject.has("usedDiscountQty")){
                            usedDiscountQty = jsonObject.getInt("usedDiscountQty");
                        }else {
                            usedDiscountQty = 0;
                        }
                        // 原药品费用
                        if (jsonObject.has("oriDrugPrice")){
                            oriDrugPrice = jsonObject.getString("oriDrugPrice");
                        }else {
                            oriDrugPrice = "";
                        }
                        if (jsonObject.has("totalWeight")){
                            // 获取处方总克数
                            totalWeight = jsonObject.getString("totalWeight");
                        }else {
                            totalWeight = "";
                        }
        				if (jsonObject.has("processingTips")){
        					// 获取煎药提示
        					processingTips = jsonObject.getString("processingTips");
        				}else {
        					processingTips = "";
						}
                        if (jsonObject.has("processingCharges")){
                            // 获取煎法费用
                            processingCharges = jsonObject.getString("processingCharges");
                        }else {
                            processingCharges = "";
                        }
                        // The dose defaults and tips are overwritten by each reply, blank when
                        // absent; afterPriceLoaded copies them only into empty fields.
                        if (jsonObject.has("takeQty")){
                            // 默认剂量
                            takeQty = jsonObject.getString("takeQty");
						}else {
							takeQty = "";
						}
						if (jsonObject.has("takeUnit")){
							// 默认剂量单位
							takeUnit = jsonObject.getString("takeUnit");
						}else {
							takeUnit = "";
						}
                        if (jsonObject.has("takeTimesDaily")){
							// 默认每日次数
							takeTimesDaily = jsonObject.getString("takeTimesDaily");
						}else {
							takeTimesDaily = "";
						}
                        if (jsonObject.has("takeUnitTips")){
							// 剂量单位提示
							takeUnitTips = jsonObject.getString("takeUnitTips");
						}else {
							takeUnitTips = "";
						}
                        if (jsonObject.has("takeDays")){
							// 默认天数
							takeDays = jsonObject.getString("takeDays");
						}else {
							takeDays = "";
						}
        				if (jsonObject.has("deliveryTip")){
        					// 获取配送方式提示
        					deliveryTip = jsonObject.getString("deliveryTip");
        				}else {
        					deliveryTip = "";
						}
                        if (jsonObject.has("deliveryLimit")) {
                            deliveryLimit = jsonObject.getDouble("deliveryLimit");
                        }else {
                            deliveryLimit = 0.0;
                        }
                        if (jsonObject.has("totalCommission")) {
                            totalCommission = jsonObject.getDouble("totalCommission");
                        }else {
                            totalCommission = 0.0;
                        }
        				if (jsonObject.has("discounts")) {
                            discountsArr = jsonObject.getJSONArray("discounts");
						}else {
                            discountsArr = null;
						}
                        // Without discountJson the previous discount fields stay.
                        if (jsonObject.has("discountJson")) {
                            JSONObject disJsonobj = jsonObject.getJSONObject("discountJson");
                            if (disJsonobj != null) {
                                discountPrice = JsonUtil.getJsonDouble(disJsonobj, "discountPrice");
                                discount = JsonUtil.getJsonStr(disJsonobj, "discount");
                                discountLab = JsonUtil.getJsonStr(disJsonobj, "title");
                            }
						}
                        handler.sendEmptyMessage(995);
                        // 诊疗费
                        try {
                            serviceFeeList.clear();
                            serviceFeeOptions.clear();
                            if (jsonObject.has("serviceFees")) {
                                initMedicalServiceFee(jsonObject.getJSONArray("serviceFees"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (jsonObject.has("serviceFeeDesc")) {
                            serviceFeeDesc = jsonObject.getString("serviceFeeDesc");
                        }
                        if (jsonObject.has("serviceFeeRange")) {
                            serviceFeeRange = jsonObject.getString("serviceFeeRange");
                        }
                        if (jsonObject.has("serviceFeeRangeTips")) {
                            serviceFeeRangeTips = jsonObject.getString("serviceFeeRangeTips");
                        }
						handler.sendEmptyMessage(1);
        			}else {
        				Message msg = handler.obtainMessage(2);
        				msg.getData().putString("errorMsg", errorMsg);
        				msg.getData().putString("result", result);
            			handler.sendMessage(msg);
                    }
        		}else {
        			Message msg = handler.obtainMessage(2);
        			msg.getData().putString("errorMsg", errorMsg);
        			msg.getData().putString("result", result);
        			handler.sendMessage(msg);
        		}
        	} catch (Exception e) {
        		errorMsg = "服务器异常，请稍后重试";
        		e.printStackTrace();
        		
        		Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", errorMsg);
				msg.getData().putString("result", result);
    			handler.sendMessage(msg);    			
        	}
            super.run();
        }
    }

    
    // 获取用法的线程
    private class GetUsageThread extends Thread{
        /**
         * Fills usageList from the "usages" array; processingWay is sent as text, "null" when
         * unset.
         */
        public void run(){
        	try {
        		Map<String,String> params = new HashMap<String, String>();
        		params.put("drugType", drugType);
                params.put("processingWay", "" + String.valueOf(processingWay));
        		String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getUsageInfo.action", params);
        		if (responseStr != null && responseStr.length() >0) {
        			Log.e("获取Usage返回值", responseStr);
        			JSONObject jsonObject = new JSONObject(responseStr);
        			JSONArray jsonArray = jsonObject.getJSONArray("usages");
        			int nLen = jsonArray.length();
        			if (nLen > 0) {
        				usageList.clear();
                        for (int i = 0; i < nLen; i++) {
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

    
    // 获取剂量的线程
    private class GetDosageThread extends Thread{
        /**
         * Reads the same "usages" key into dosageList.
         */
        public void run(){
        	try {
        		Map<String,String> params = new HashMap<String, String>();
        		params.put("drugType", drugType);
                params.put("processingWay", "" + String.valueOf(processingWay));
        		String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getDosageInfo.action", params);
        		if (responseStr != null && responseStr.length() >0) {
        			Log.e("获取Dosage返回值", responseStr);
        			JSONObject jsonObject = new JSONObject(responseStr);
        			JSONArray jsonArray = jsonObject.getJSONArray("usages");
        			int nLen = jsonArray.length();
        			if (nLen > 0) {
        				dosageList.clear();
                        for (int i = 0; i < nLen; i++) {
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

    
    // 获取就诊人的线程
    private class LoadActualPatientThread extends Thread{
        /**
         * A non-empty reply replaces the list and the stored rows, each tagged with
         * patientAccountNo. Any non-empty reply sends 996 for guardians, and message 11 follows at
         * the end.
         */
        public void run(){
        	try {
        		if (TextUtils.isEmpty(patientAccountNo)) {
        			return;
				}
        		if (TextUtils.isEmpty(doctorAccountNo)) {
        			return;
				}
        		Map<String,String> params = new HashMap<String, String>();
        		params.put("doctorAccountNo", doctorAccountNo);
        		params.put("patientAccountNo", patientAccountNo);
        		
                String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getDoctorActualPatientsV2.action", params);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("获取就诊人返回值", responseStr);
                    JSONObject jsonObject = new JSONObject(responseStr);
                    String code = jsonObject.getString("errorCode");
                    if (code != null && code.equals("ACK")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("actualPatients");
                        int nLen = jsonArray.length();
                        if (nLen > 0) {
                        	actualPatientList.clear();
                        	deleteActualPatient();
                        	for (int i = 0; i < nLen; i++) {                    		
                        		JSONObject obj = jsonArray.getJSONObject(i);
                        		
                        		Gson gson = new Gson();
                        		
								ActualPatient actualPatient = gson.fromJson(obj.toString(),ActualPatient.class);

								if (actualPatient != null) {
                                    // 就诊人保存时添加患者账号标识
                                    actualPatient.setPatientAccountNo(patientAccountNo);
									actualPatientList.add(actualPatient);

	                                finalDb.save(actualPatient);
								}
							}                   		
                        }
                    }
                    // 加载监护人信息
                    handler.sendEmptyMessage(996);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(11);
            super.run();
        }
    }


    // 根据选择的处方获取明细的线程
    private class GetPrescriptionDetailThread extends Thread{
        /**
         * Loads one prescription or several selected ones; the reply goes to message 35.
         */
        public void run(){
            try {
                Map<String,String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("prescriptionId",prescriptionId != null? prescriptionId : "");
                params.put("selectedPreIds",selectedPreIds != null? selectedPreIds : "");

                String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getPrescriptionDetail.action", params);

                Message msg = handler.obtainMessage(35);
                msg.getData().putString("resultJsonStr", responseStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Runs every worker result on the main thread. hideLoadingDialog is called before the switch
     * for any message, including progress ones.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescriptionAddActivity> mActivity;

        MyHandler(PrescriptionAddActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	PrescriptionAddActivity theActivity = mActivity.get();
        	if (theActivity == null) {
        		return;
        	}
            theActivity.hideLoadingDialog();

            String errorMsg, result;
            switch (msg.what) {
                case 220:
                    String drugId = msg.getData().getString("deleteDrugId");
                    String drugName = msg.getData().getString("deleteDrugName");
                    theActivity.confirmDeleteDrug(drugId, drugName);
                    break;
                case 1: // 计算处方价格成功
                    theActivity.afterPriceLoaded();
                    break;
                case 995: // 刷新折扣价格
                    theActivity.initDiscountPrice();
                    break;
                case 2: // 计算处方价格错误
                    errorMsg = msg.getData().getString("errorMsg");// 获取消息
                    result = msg.getData().getString("result");
                    theActivity.showMsg(errorMsg, result);
                    break;
                case 3:
                    theActivity.showKeyboard();
                    break;
                case 20:
                    theActivity.showInquiryFeeSelect();
                    break;
                case 23:// 快速选择用法
                    drugId = msg.getData().getString("drugId");
                    theActivity.popupTakewayDialog(drugId);
                    break;
                case 26:
                    theActivity.afterSelectTakeway();
                    break;
                case 24:// 快速选择剂量
                    drugId = msg.getData().getString("drugId");
                    theActivity.popupTakeUnitDialog(drugId);
                    break;
                case 21:
                    theActivity.popupTakeTimeDialog();
                    break;
                case 13:
                    drugId = msg.getData().getString("drugId");
                    theActivity.showTakeTimeSelectForXY(drugId);
                    break;
                case 998:
                    theActivity.showSoftInput(msg.getData().getString("fieldName"));
                    break;
                case 11:
                    theActivity.afterLoadActualPatient();
                    break;
                case 22:
                    drugId = msg.getData().getString("drugId");
                    theActivity.refreshDrugQty(drugId);
                    break;
                case 12:
                    drugId = msg.getData().getString("drugId");
                    theActivity.refreshDrugSelectedGrid(drugId);
                    break;
                case 98:
                    theActivity.refreshListImg();
                    break;
                case 4:
                    theActivity.showDeptRecommendDrugs();
                    break;                  
                case 14:
                    theActivity.toPrescriptionConfirmView();
                    break;
                case 15:
                	errorMsg = msg.getData().getString("errorMsg");
                    theActivity.hasDrugOutOfStock(errorMsg);
                    break;
                case 16:
                    errorMsg = msg.getData().getString("errorMsg");
                    theActivity.checkDrugStockError(errorMsg);
                    break;
                case 996:
                    theActivity.loadGuardians();
                    break;
                case 997:
                    theActivity.afterLoadGuardians();
                    break;
                case 92:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.parseDrugUseDays(result);
                    break;
                case 90:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.parseDrugs(result);
                    break;
                case 91:
                    theActivity.hideRecommendDrug();
                    break;
                case 25:
                    drugId = msg.getData().getString("drugId");
                    theActivity.gotoDrugInfo(drugId);
                    break;
                case 215:// 药房药品分类检测
                    theActivity.afterCheckDrugType(msg.getData().getString("responseStr"));
                    break;
                case 222:
                    // 每日最大购买量控制
                    theActivity.showExceedBuyLimit(msg.getData().getInt("buyLimit"));
                    break;
                case 36:
                    // 初始化就诊人信息
                    theActivity.initPatientInfoView();
                    break;
                case 37:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterCheckStockAvail(result);
                    break;
                case 101:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterCheckDrugDiscount(result);
                    break;
                case 34:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterPatientPrescriptionLoaded(result);
                    break;
                case 35:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterPrescriptionDetailLoaded(result);
                    break;
                case 33:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterCheckDraftNum(result);
                    break;
                case 32:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterGetDraft(result);
                    break;
                case 31:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterDelDraft(result);
                    break;
            }
        }
    }
}
