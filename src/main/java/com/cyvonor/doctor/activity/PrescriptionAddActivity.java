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

/**
 * Handles its own view clicks and receives String results from WebRequestUtils. As the CallBack,
 * it must handle every request this screen sends.
 */
public class PrescriptionAddActivity extends BaseActivity implements
		View.OnClickListener, WebRequestUtils.CallBack<String> {
	private Patient patient;
	private String patientAccountNo;                        //用户编号
	// 绑定控件
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;
	@ViewInject(id = R.id.title_tv)
	private TextView pageTitleTV;
	@ViewInject(id = R.id.rl_drug_add, click = "click")
	private RelativeLayout drugAddRL;
	@ViewInject(id = R.id.tv_diabetes)
	private TextView diabetesTV;
	@ViewInject(id = R.id.rl_diabetes, click = "click")
	private RelativeLayout diabetesRL;
	@ViewInject(id = R.id.iv_patient_selected, click = "click")
	private RelativeLayout patientSelectedTV;
	@ViewInject(id = R.id.rl_chat, click = "click")
	private RelativeLayout chatRL;
	@ViewInject(id = R.id.rl_selected_patient_tip)
	private RelativeLayout selectedPatienetRL;
	@ViewInject(id = R.id.tv_selected_patient)
	private TextView selectedPatienetTV;
	@ViewInject(id = R.id.btn_sex, click = "click")
	private Button sexET;
	@ViewInject(id = R.id.tv_diagnosis, click = "click")
	private TextView diagnosisTV;
	@ViewInject(id = R.id.et_mobile)
	private EditText mobileET;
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
	@ViewInject(id = R.id.ll_price_adjust)
	private LinearLayout priceAdjustLL;
	@ViewInject(id = R.id.rl_zy_tips)
	private RelativeLayout zyTipsRL;
	@ViewInject(id = R.id.tv_zy_error_tips)
	private TextView zyTipsTV;
	@ViewInject(id = R.id.rl_patient_title)
	private RelativeLayout patientTitleRL;

	@ViewInject(id = R.id.et_qty)
	private EditText qtyET;
	/**
	 * Same view id as sexSelectedRL below. Both fields hold the same RelativeLayout, but only this
	 * binding names a click handler.
	 */
	@ViewInject(id = R.id.rl_sex_selected, click = "click")
	private RelativeLayout sexRL;
	/**
	 * Bound to the same id as sexRL, with no click attribute. Visibility or layout changes made
	 * through either field affect the one shared view.
	 */
	@ViewInject(id = R.id.rl_sex_selected)
	private RelativeLayout sexSelectedRL;
	@ViewInject(id = R.id.ev_fullname)
	private EditText fullnameET;

	@ViewInject(id = R.id.gv_drugs)
	private GridView drugsGV;
	@ViewInject(id = R.id.rl_drug_list)
	private RelativeLayout drugListRL;
	@ViewInject(id = R.id.rl_chang_drug_type, click = "click")
	private RelativeLayout changeTypeRL;
	@ViewInject(id = R.id.tv_change)
	private TextView changeTypeTV;
	@ViewInject(id = R.id.lv_recom_drug)
	private HorizontalListView recomDrugLV;
	@ViewInject(id = R.id.tv_prescription_sumary2)
	private TextView summaryTV;
	@ViewInject(id = R.id.ll_guardian_info)
	private LinearLayout guardianLL;
	@ViewInject(id = R.id.iv_guardian_selected, click = "click")
	private RelativeLayout guardianSelectRL;
	@ViewInject(id = R.id.tv_view_recommend, click = "click")
	private TextView viewRecomTV;
	@ViewInject(id = R.id.tv_diagnosis_lab)
	private TextView diagnosisLabTV;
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
	@ViewInject(id = R.id.rl_inquiry_fee)
	private RelativeLayout inquiryFeeRL;
	@ViewInject(id = R.id.tv_lab_inquiry_fee)
	private TextView inquiryFeeTV;
	@ViewInject(id = R.id.tv_inquiry_fee_lab, click = "click")
	private TextView inquiryFeeLabTV;
	@ViewInject(id = R.id.rl_tips_inquiry_fee, click = "click")
	private RelativeLayout inquiryFeeTipsRL;
	@ViewInject(id = R.id.et_prescription_name)
	private EditText preNameET;
	@ViewInject(id = R.id.tv_lab_memo)
	private TextView memoLabTV;
	@ViewInject(id = R.id.tv_memo, click = "click")
	private TextView memoTV;

	@ViewInject(id = R.id.rl_doctor_advice)
	private RelativeLayout doctorAdviceRL;
	@ViewInject(id = R.id.tv_doctor_advice, click = "click")
	private TextView doctorAdviceTV;

	@ViewInject(id = R.id.rl_usage_daily, click = "click")
	private RelativeLayout usageDailyRL;
	@ViewInject(id = R.id.tv_usage_date_range)
	private TextView usageDateRangeTV;
	@ViewInject(id = R.id.tv_lab_day_per)
	private TextView usageDailyTV;
	@ViewInject(id = R.id.rl_usage_date_range, click = "click")
	private RelativeLayout usageDateRangeRL;
	@ViewInject(id = R.id.rl_pre_draft)
	private RelativeLayout preDraftRL; // 草稿相关
	@ViewInject(id = R.id.tv_pre_draft_name)
	private TextView preDraftNameTV; // 草稿名称
	@ViewInject(id = R.id.rl_call_draft, click = "click")
	private RelativeLayout callDraftRL; // 调用草稿
	@ViewInject(id = R.id.rl_del_draft, click = "click")
	private RelativeLayout delDraftRL; // 删除草稿
	@ViewInject(id = R.id.rl_save_draft, click = "click")
	private RelativeLayout saveDraftRL; // 保存草稿

	@ViewInject(id = R.id.rl_call_draft_pre, click = "click")
	private RelativeLayout callPreDraftRL; // 调用草稿
	@ViewInject(id = R.id.tv_call_draft_pre)
	private TextView callPreDraftTV; // 调用草稿名称
	@ViewInject(id = R.id.rl_process_charges)
	private RelativeLayout processChargesRL; // 处方制作费相关
	@ViewInject(id = R.id.tv_process_charges_tips)
	private TextView processChargesTipsTV;
	@ViewInject(id = R.id.tv_process_charges)
	private TextView processChargesTV;
	@ViewInject(id = R.id.tv_discount, click = "click")
	private TextView discountTV;
	@ViewInject(id = R.id.rl_discount)
	private RelativeLayout discountRL;
	@ViewInject(id = R.id.rl_processing_way, click = "click")
	private RelativeLayout processiongWayRL;
	@ViewInject(id = R.id.tv_processing_way)
	private TextView processingWayTV;
	@ViewInject(id = R.id.tv_prescribe_setting, click = "click")
	private TextView prescribeSettingTV; // 处方设置
	@ViewInject(id = R.id.rl_prescription_name)
	private RelativeLayout prescriptionNameRL; // 处方命名

	@ViewInject(id = R.id.tv_take_days)
	private TextView takeDaysTV;
	@ViewInject(id = R.id.tv_total_price)
	private TextView totalPriceTV;
	@ViewInject(id = R.id.tv_orignal_total_price)
	private TextView oriPriceTV;
	@ViewInject(id = R.id.tv_usage, click = "click")
	private TextView usageTV;
	@ViewInject(id = R.id.rl_fuliao_add, click = "click")
	private RelativeLayout fuliaoAddRL;
	@ViewInject(id = R.id.rl_fuliao)
	private LinearLayout fuliaoRL;
	@ViewInject(id = R.id.tv_fuliao_selected)
	private TextView fuliaoSelectedTV;

	@ViewInject(id = R.id.ll_recom_drugs)
	private LinearLayout recomDrugRL;
	@ViewInject(id = R.id.tv_daily_take_times)
	private TextView dailyTakeTimesTV;
	@ViewInject(id = R.id.et_processing_times)
	private EditText processingTimesTV;
	@ViewInject(id = R.id.tv_processing_unit)
	private TextView processingUnitTV;
	@ViewInject(id = R.id.tv_total_weight)
	private TextView totalWeightTV;
	@ViewInject(id = R.id.et_drug_unit)
	private EditText drugTimesTV;
	@ViewInject(id = R.id.ll_actual_patients)
	private LinearLayout actualPatientsRL;
	@ViewInject(id = R.id.ll_ap_info)
	private LinearLayout apInfoLl;
	@ViewInject(id = R.id.ll_qty_info)
	private LinearLayout qtyInfoLL;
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
	@ViewInject(id = R.id.ll_processing0)
	private LinearLayout processingRL0;
	@ViewInject(id = R.id.ll_processing1)
	private LinearLayout processingRL1;

	@ViewInject(id = R.id.ll_take_days)
	private LinearLayout takeDaysLL;

	/**
	 * Constant empty string. Because it is final, no code can ever change its value.
	 */
	private final String afterSaveDraftOpt = "";
	/**
	 * Null until a default discount is chosen. Unboxing it before it is set throws
	 * NullPointerException.
	 */
	private Long defaultDiscountId = null;
	private String defaultDiscountTitle = "";

	private String usage;
	private String drugType;
	private String qty;
	private String dosage;
	private String prescriptionName;
	private String toDrugType;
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
	private String actualPatientId;
	/**
	 * Boxed Integer that starts at 0. Comparing it with == against another Integer is only
	 * reliable for small cached values, so equals or intValue is the safer comparison.
	 */
	private Integer actualPatientStatus = 0;

	/**
	 * Prices are held as decimal strings such as "0.0", not numbers. Code that does arithmetic on
	 * them must parse them and must handle the empty string that oriDrugPrice starts with.
	 */
	private String totalPrice = "0.0"; // 处方总价
	private String drugPrice = "0.0"; // 药品总价
	private String oriDrugPrice = ""; // 优惠前药品总价
	private String sbfError = "";
	private String totalWeight = ""; // 处方总重量
	private Doctor doctor;
	private int drugQty = 0;
	private int usedDiscountQty = 0;
	private String unitPrice = "0.0";
	// 非药品信息
	private String diagnosis; // 诊断
	/**
	 * Defaults to the "none" label, so an untouched form still submits a value for this field.
	 */
	private String diabetes = "无";// 糖尿病
	private String remark;
	private String doctorAdvice;
	private String fuliao;
	private String inquiryFee;
	private String relatedOrderNo;
	/**
	 * Starts empty rather than null. The same holds for the date-range and advice fields below.
	 */
	private String takeMedicineTime = ""; // 取药日期
	private String usageDateRange = ""; // 用药天数
	private String advices = ""; // 医嘱
	private String otherAdvices = ""; // 其他医嘱
	private String selectedPreIds;
	// 草稿信息
	private String draftId;
	/**
	 * Starts empty rather than null, so string comparisons on it cannot throw.
	 */
	private String showPreDraft = "";
	private Intent intent;
	private Prescription pp;
	private Prescription submitPP;
	private JSONObject draftJson;
	private ArrayList<Guardian> guardianList;
	private ArrayList<ActualPatient> actualPatientList;
	/**
	 * Package-private, not private, and null until assigned. Callers must null-check it before
	 * iterating.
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
	 * Starts empty rather than null.
	 */
	private String drugJsonStr = "";
	/**
	 * Starts empty rather than null.
	 */
	private String currentDrugId = "";
	private String fromPage;
	/**
	 * Empty until a pickup method is chosen.
	 */
	private String takeway = "";// 取药方式
	/**
	 * Defaults to the year unit. Age text is read together with this unit, so the two must be
	 * changed as a pair.
	 */
	private String ageUnit = "岁";// 年龄单位
	
	private DialogPriceInput dialogCustom;
	
	private String processingCharges = "0.0"; // 处方加工费
	
	private String processingTips = "";
	private String processingLab = "";
	private String processing = "";
	private String processingUnit = "";

	/**
	 * Both flags start false, Java's default for an unassigned boolean.
	 */
	private boolean selectDrugFrist;
	private boolean unSelectPatient;
	private String takeQty = ""; // 剂量
	private String takeUnit = ""; // 剂量单位
	private String takeTimesDaily = ""; // 每天进药次数

	private String takeUnitTips = "";
	private String deliveryTip = "";
	/**
	 * Boxed Double that starts at 0.0. Unboxing it after it has been set to null would throw.
	 */
	private Double deliveryLimit = 0.0; // 配送限制
	private String takeDays = "";
	
	private JSONArray discountsArr = null;
	private String discount = "";
	/**
	 * Default label shown while no discount is applied. It pairs with the empty discount string
	 * above.
	 */
	private String discountLab = "不减免";
	/**
	 * Boxed Double that starts at 0.0. The same unboxing rule as deliveryLimit applies.
	 */
	private Double discountPrice = 0.0;
	/**
	 * Package-private and null until assigned, like drugList.
	 */
	List<String> pricesList = null;

	/**
	 * Boxed Double that starts at 0.0.
	 */
	private Double totalCommission = 0.00;

	/**
	 * Final reference. Entries may be added or removed, but the map itself is never replaced.
	 */
	private final Map<String, Integer> takeWayMap = new HashMap<String, Integer>();
	private Integer privateClinic;
	private Integer processingWay;
	/**
	 * The three item lists are final. They are refilled in place rather than reassigned, so any
	 * adapter holding a reference keeps seeing the current contents.
	 */
	private final ArrayList<String> takeTimeItems = new ArrayList<String>();
	private final ArrayList<String> takeTimeItemsWaiyong = new ArrayList<String>();
	private final ArrayList<String> takeUnitItems = new ArrayList<String>();

	private List<String> dosageList;
	private List<String> usageList;
	private ArrayList<String> takeWayList;

	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	private String checkStockZY;
	/**
	 * Boxed Integer that starts at 0. Compare it by value, not by reference.
	 */
	private Integer takeTimeReset = 0;
	private String entryClass = "";
	private String entryObjectId = "";
	private String deleteDrugId = "";

	private String defaultTagId;
	private String defaultTagName;
	private String recomTagId;
	private String sendWay = "";
	private String fromIndex = "";

	/**
	 * Final, like the take-time lists. Contents change, the reference does not.
	 */
	private final ArrayList<String> serviceFeeList = new ArrayList<String>();
	/**
	 * Final list of fee choices. It is kept separate from serviceFeeList, so the two must be
	 * filled in step if their positions are meant to match.
	 */
	private final ArrayList<OptionVO> serviceFeeOptions = new ArrayList<OptionVO>();
	private String serviceFeeDesc = "";
	private String serviceFeeRange = "";
	private String serviceFeeRangeTips = "";

	/**
	 * Fixed memo text, "one packet each time", kept in its original language here.
	 */
	private final String kljMemo = "(注:每次一包)";
	/**
	 * Boxed Integer that starts at 0. The same value comparison rule applies.
	 */
	private Integer sortByEndTime = 0;
	/**
	 * Boxed Integer that starts at 0. The same value comparison rule applies.
	 */
	private Integer openInquiryFee = 0;
	/**
	 * Boxed Integer that starts at 0. The same value comparison rule applies.
	 */
	private Integer zyOpenInquiryFee = 0;
	/**
	 * Field initializers run in declaration order, so this must stay above defaultInquiryFee,
	 * which copies its value (0) when the activity is constructed.
	 */
	private final Integer usageUnAvail = 0;
	/**
	 * Starts at the value of usageUnAvail, 0. If the two declarations are swapped, this no longer
	 * compiles, because Java rejects a forward reference to a field in an initializer.
	 */
	private Integer defaultInquiryFee = usageUnAvail;
	/**
	 * Starts false.
	 */
	private boolean updatePatientInfo = false;
	private String checkDrugTypeMatch = "";
	private List<Medicine> recomDrugList;
	private DrugBuyAdapter recomAdapter;

}
