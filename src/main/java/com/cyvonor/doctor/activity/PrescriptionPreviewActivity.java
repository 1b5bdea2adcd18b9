/*
 * Shows the prescription passed in the "prescription" extra for review, then sends it to a
 * patient, saves it as a draft, or handles an assistant's audit draft. onCreate copies the
 * Prescription into activity fields, and the background threads read those fields to build their
 * form posts. Each thread posts its result to MyHandler, which hides the loading dialog and calls
 * the matching after* method on the main thread. Sending runs in order: a signature check, an
 * optional signature screen, an optional patient and send-way choice, a discount check for ZCY
 * drugs, then the add post and a finish, order-detail or share step. Pickers for address, patient
 * and send way report back through onActivityResult request codes.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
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
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DraftCacheVO;
import com.cyvonor.model.Drug;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientAddress;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionPreviewActivity extends  BaseActivity {
	private IWXAPI weixinAPI;
	private Context context;
	private Intent intent;
	/**
	 * The prescription under review. onCreate calls pp.getItems() and other getters on it without
	 * a null check, so the "prescription" extra must be present.
	 */
	private Prescription pp;
	/**
	 * Shared with the grid adapter. afterCheckDrugDiscount changes discount values on these Drug
	 * objects in place, then rebuilds dataJson and refreshes the grid.
	 */
	List<Drug> drugList=null;
	/**
	 * Drug list as JSON, posted by both the draft thread and the add thread. It is built once in
	 * onCreate and rebuilt only when a discount check changes drugs.
	 */
	private String dataJson;
	private SharedPreferences sharedata;
	private String doctorAccountNo,patientAccountNo,takeMedicineTime,drugType,processingWay,doctorAdvice;
	private String discount;
	/**
	 * totalPrice starts as "0.0" but onCreate overwrites it from the prescription, and a
	 * successful add reply overwrites it again with the server's total.
	 */
	private String fullname,mobile,age,ageUnit,usage,dosage,diagnosis,qty,sex,totalPrice="0.0",newPrescriptionId;
	private String orderNo,relatedOrderNo,prescriptionName,actualPatientId,recordContent;
	private String guardianId, guardianFullname, guardianRelation, relationName;
	private String inquiryFee;
	private int drugQty = 0;
	@ViewInject(id=R.id.rl_patient_info)
	private RelativeLayout patientInfoRL;
	@ViewInject(id=R.id.ll_patient_info)
	private LinearLayout patientInfoLL;
	@ViewInject(id=R.id.tv_patient_info)
	private TextView patientInfoTV;
	@ViewInject(id=R.id.tv_diagnosis)
	private TextView diagnosisTV;
	@ViewInject(id=R.id.tv_usage)
	private TextView usageTV;
	@ViewInject(id=R.id.rl_usage)
	private RelativeLayout usageRL;
	@ViewInject(id=R.id.rl_processing_way)
	private RelativeLayout processingWayRL;
	@ViewInject(id=R.id.tv_processing_way)
	private TextView processingWayTV;
	@ViewInject(id=R.id.rl_qty)
	private RelativeLayout qtyRL;
	@ViewInject(id=R.id.tv_qty)
	private TextView qtyET;
	@ViewInject(id=R.id.tv_prescription_sumary)
	private TextView summaryTV;
	@ViewInject(id=R.id.tv_order_price)
	private TextView orderPriceTV;
	@ViewInject(id=R.id.tv_order_price_lab)
	private TextView orderPriceLabTV;
	@ViewInject(id=R.id.tv_inquiry_fee)
	private TextView inquiryFeeTV;
	@ViewInject(id=R.id.tv_inquiry_fee_lab)
	private TextView inquiryFeeLabTV;
	@ViewInject(id=R.id.rl_inquiry_fee)
	private RelativeLayout inquiryFeeRL;
	@ViewInject(id=R.id.tv_totalPrice)
	private TextView totalPriceTV;
	@ViewInject(id=R.id.iv_adjust_btn,click="click")
	private RelativeLayout adjustDrugRL;
	@ViewInject(id=R.id.rl_prescription_send,click="click")
	private RelativeLayout prescriptionSendRL;
	@ViewInject(id=R.id.rl_save_draft,click="click")
	private RelativeLayout saveDraftRL;
	@ViewInject(id=R.id.tv_send)
	private TextView sendTV;
	@ViewInject(id=R.id.rl_dosage)
	private RelativeLayout dosageRL;
	@ViewInject(id=R.id.tv_dosage)
	private TextView dosageTV;
	@ViewInject(id=R.id.rl_doctor_advice)
	private RelativeLayout adviceRL;
	@ViewInject(id = R.id.rl_diabetes)
	private RelativeLayout diabetesRL;
	@ViewInject(id = R.id.tv_diabetes)
	private TextView diabetesTV;
	@ViewInject(id = R.id.rl_fuliao)
	private RelativeLayout fuliaoRL;
	@ViewInject(id = R.id.tv_fuliao)
	private TextView fuliaoTV;
	@ViewInject(id=R.id.rl_memo)
	private RelativeLayout memoRL;
	@ViewInject(id=R.id.rl_prescription_name)
	private RelativeLayout prescriptionNameRL;
	@ViewInject(id=R.id.rl_take_medicine_time)
	private RelativeLayout takeTimeRL;
	@ViewInject(id=R.id.gv_drugs)
	private GridView drugsGV;
	@ViewInject(id=R.id.tv_memo)
	private TextView memoToClinicTV;
	@ViewInject(id=R.id.tv_doctor_advice)
	private TextView memoTV;
	@ViewInject(id=R.id.tv_take_medicine_time)
	private TextView takeTimeTV;
	@ViewInject(id=R.id.tv_prescription_name)
	private TextView prescriptionNameTV;
	@ViewInject(id=R.id.title_tv)
	private TitleTextView pageTitleTV;
	@ViewInject(id=R.id.tv_name)
	private TextView drugTypeNameTV;
	@ViewInject(id=R.id.ll_guardian_info)
	private LinearLayout guardianLL;
	@ViewInject(id=R.id.tv_guardian_info)
	private TextView guardianInfoTV;
	@ViewInject(id=R.id.rl_weixin_send,click="click")
	private RelativeLayout weixinSendRL;
	private String address;
	private String province;
	private Long provinceId;
	private String city;
	private Long cityId;
	private String county;
	private Long countyId;
	private Long addressId;
	private String contactName;
	private String contactMobile;
	/**
	 * Registered in onCreate and unregistered in onDestroy. While registered, it moves to the
	 * finish page when a share succeeds.
	 */
	private PrescriptionSendByWXSuccessReceiver wxReceiver;

	private DialogLoading dialog_load;//正在加载
	private FinalDb finalDb;
	private String fromPage;
	private String fromIndex;
	private String draftId;
	private String draftStatus;
	private DrugSelectedGridAdapter drugSelectedAdapter;
	private DialogMsgOpt forceDialog;
	private DialogSelect existDialog;
	/**
	 * The intent extra, defaulting to 0. When it is 0, onCreate replaces it with the cached
	 * doctor's value, and null becomes 0. The value 2 hides the patient and usage rows and
	 * retitles the page; any non-null value is posted to the server.
	 */
	private Integer privateClinic;
	private String takeway,processing,processingUnit,takeTimesDaily,takeQty,usageDateRange,remark;
	@ViewInject(id=R.id.rl_usage_date_range,click="click")
	private RelativeLayout usageDateRangeRL;
	@ViewInject(id=R.id.tv_usage_date_range)
	private TextView usageDateRangeTV;
	@ViewInject(id=R.id.tv_address)
	private TextView addressTV;
	@ViewInject(id=R.id.ll_patient_address,click="click")
	private RelativeLayout patientAddressLL;
	private PatientAddress patientAddress;
	@ViewInject(id=R.id.rl_add_address,click="click")
	private RelativeLayout addAddressRL;
	@ViewInject(id=R.id.tv_add_address_lab)
	private TextView addAddressLabTV;

	@ViewInject(id=R.id.ll_line1)
	private LinearLayout line1RL;
	@ViewInject(id=R.id.rl_audit_draft,click="click")
	private RelativeLayout auditDraftRL;
	@ViewInject(id=R.id.rl_bottom_menu)
	private LinearLayout bottomMenuLL;
	private Doctor doctor;
	/**
	 * Read from shared preferences under "user_is_assistant_" plus the account number; 1 marks an
	 * assistant. This changes which buttons appear and what the send button does.
	 */
	private Integer isAssistant=0;
	/**
	 * Express info from a successful add reply. gotoFinishPage passes it on as a string, or as ""
	 * when it is null.
	 */
	private JSONArray expressInfoArr=null;
	@ViewInject(id=R.id.toback, click="click")
	private ImageView backIV;
	/**
	 * sendWay is "weixin", "app", "payByDoctor" or "" depending on the send option chosen.
	 * addByPatient is "3" only for pay-by-doctor. toPatientList is "true" only when a phone
	 * contact with a mobile number was picked.
	 */
	private String addByPatient="",entryClass="",entryObjectId="",toPatientList="",sendWay,notifyMobile="";
	private String unitPrice="0.0",notSendPreNotify = null, groupType, groupName, groupNo;
	/**
	 * The raw Integer processing way. genDraftDrugType uses it, while the processingWay string has
	 * a fallback for when it is null.
	 */
	private Integer processingWayInt=-1;
	private boolean unSelectPatient;
	private int good=0;
	private Boolean notifyByApp;
	private String zwType,diabetes,fuliao;

	@SuppressLint("HandlerLeak")
	private static class MyHandler extends Handler {
		WeakReference<PrescriptionPreviewActivity> mActivity;

		MyHandler(PrescriptionPreviewActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		public void handleMessage(Message msg) {
			PrescriptionPreviewActivity theActivity = mActivity.get();
			if(theActivity==null){
				return;
			}
			theActivity.hideLoadingDialog();
			// 1 means the price is loaded, 2 is the add reply, 3 is an error toast, 4 means a
			// signature is on file, 5 means one is needed, 30 is the draft reply, and 101, 102 and
			// 103 are the replies to the discount check, the reject and the cancel.
			switch (msg.what) {
				case 1:
					//价格加载完毕之后调用
					theActivity.afterPriceLoaded();
					break;
				case 2:
					String resultJsonStr = msg.getData().getString("resultJsonStr");
					theActivity.afterSubmitPrescription(resultJsonStr);
					break;
				case 3:
					String errorMsg = msg.getData().getString("errorMsg");
					Toast.makeText(theActivity,errorMsg,Toast.LENGTH_SHORT).show();
					break;
				case 4:
					theActivity.submitPrescription();
					break;
				case 5:
					theActivity.gotoSign();
					break;
				case 30:
					String resultStr = msg.getData().getString("resultJsonStr");
					theActivity.afterSaveDraft(resultStr);
					break;
				case 101:
					String resultJsonStr1 =  msg.getData().getString("resultJsonStr");
					theActivity.afterCheckDrugDiscount(resultJsonStr1);
					break;
				case 102:
					String resultJsonStr2 =  msg.getData().getString("resultJsonStr");
					theActivity.afterRejectAuditDraft(resultJsonStr2);
					break;
				case 103:
					String resultJsonStr3 =  msg.getData().getString("resultJsonStr");
					theActivity.afterCancelAuditDraft(resultJsonStr3);
					break;
				default:
			}
		}
	}

	/**
	 * Created in the field initializer while the activity is being constructed on the main thread,
	 * so the no-argument Handler binds to the main looper and its callbacks may touch views.
	 */
	private PrescriptionPreviewActivity.MyHandler handler = new PrescriptionPreviewActivity.MyHandler(this);
	@SuppressLint("WrongViewCast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that code running during base setup can already use the
		// context field.
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescription_preview);
		// Opens the local database. This activity uses it only to delete the cached draft in
		// delDraftCacheVO.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", false , 4,
				new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// The doctor's JSON profile is stored under "doctor" plus the login name. If no login name
		// is stored, both lookups fall back to "" and no Doctor is parsed.
		doctorAccountNo = sharedata.getString("loginname","");
		String doctorInfoStr = sharedata.getString("doctor" + doctorAccountNo, "");


		// IWXAPI 是第三方app和微信通信的openapi接口
		weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		// 将该app注册到微信
		weixinAPI.registerApp("YOUR_WX_APP_ID");


		privateClinic = getIntent().getIntExtra("privateClinic",0);

		fromPage = getIntent().getStringExtra("fromPage");
		fromPage = fromPage == null ? "" : fromPage;
		fromIndex = getIntent().getStringExtra("fromIndex");
		fromIndex = fromIndex == null ? "" : fromIndex;
		draftId = getIntent().getStringExtra("draftId");
		draftStatus = getIntent().getStringExtra("draftStatus");
		// If the JSON does not parse, doctor stays null and privateClinic keeps the value from the
		// intent.
		if (!doctorInfoStr.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(doctorInfoStr, Doctor.class);
				if(privateClinic.intValue() == 0) {
					privateClinic = doctor.getPrivateClinic();
				}
				if(privateClinic == null)
					privateClinic = 0;
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		intent = getIntent();
		entryClass = intent.getStringExtra("entryClass");
		entryObjectId = intent.getStringExtra("entryObjectId");
		groupType = getIntent().getStringExtra("groupType");
		groupName = getIntent().getStringExtra("groupName");
		groupNo = getIntent().getStringExtra("groupNo");
		pp = (Prescription)intent.getSerializableExtra("prescription");
		drugList=pp.getItems();
		dataJson = JsonUtil.getDrugJson(drugList);
		// drugQty is set again later from pp.getItems().size(), so the value from this null-safe
		// branch is replaced.
		if(drugList != null)
			drugQty = drugList.size();
		else
			drugQty = 0;
		unSelectPatient = intent.getBooleanExtra("unSelectPatient", false);
		// Opening from the index screen always forces the patient choice, so submitPrescription
		// shows the send options instead of sending straight away.
		if(fromIndex.equals("Y")) unSelectPatient=true;
		relatedOrderNo = intent.getStringExtra("relatedOrderNo");
		discount = intent.getStringExtra("discount");
		patientAccountNo = pp.getPatientAccountNo();
		sendWay = intent.getStringExtra("sendWay");

		if(fromPage.equals("auditDraft")) {
			saveDraftRL.setVisibility(View.GONE);
		}

		// For an assistant, the save-draft button is always hidden. With an existing draft in
		// "audit" status, the send button withdraws it. Any other existing draft hides the whole
		// bottom menu. Without a draft, sending submits to the doctor for review.
		isAssistant = sharedata.getInt("user_is_assistant_"+ doctorAccountNo, 0);
		if(isAssistant!=null && isAssistant ==1) {
			saveDraftRL.setVisibility(View.GONE);
			if(UtilString.isNotBlank(draftId)) {
				addAddressRL.setVisibility(View.GONE);
				if(draftStatus!=null && draftStatus.equals("audit")) {
					sendTV.setText("撤回待审处方");
				} else {
					bottomMenuLL.setVisibility(View.GONE);
				}
			} else {
				addAddressRL.setVisibility(View.VISIBLE);
				sendTV.setText("提交给医生审核");
			}
		} else {
			// For a doctor, the label starts out from sendWay, and the checks below may override
			// it. fromIndex "Y" wins, then an audit-draft page, then a known patient account.
			if(sendWay!=null && sendWay.equals("payByDoctor")) {
				sendTV.setText("下一步");
			} else {
				addAddressRL.setVisibility(View.VISIBLE);
				sendTV.setText("选择发送方式");
			}

			if(fromIndex!=null && fromIndex.equals("Y")) {
				sendTV.setText("选择发送方式");
			} else {
				if(fromPage.equals("auditDraft")) {
					sendTV.setText("确认并发送给患者");
					addAddressRL.setVisibility(View.GONE);
					auditDraftRL.setVisibility(View.VISIBLE);
					adjustDrugRL.setVisibility(View.VISIBLE);
				} else {
					if(UtilString.isNotBlank(patientAccountNo)) {
						sendTV.setText("确认并发送给患者");

						if(fromPage.equals("copyPre")) {
							addAddressRL.setVisibility(View.GONE);
							weixinSendRL.setVisibility(View.VISIBLE);
						}
					}
				}
			}

		}

		fullname = pp.getFullname();
		mobile=pp.getMobile();
		sex = pp.getSex();
		age = pp.getAge();
		ageUnit = pp.getAgeUnit();
		actualPatientId = pp.getActualPatientId();
		usage = pp.getUsage();
		dosage = pp.getDosage();
		diagnosis = pp.getDiagnosis();
		remark = pp.getMemo();
		unitPrice = pp.getUnitPrice();
		totalPrice = pp.getTotalPrice();

		takeway = pp.getTakeway();
		processing = pp.getProcessing();
		processingUnit = pp.getProcessingUnit();
		takeTimesDaily = pp.getTakeTimesDaily();
		takeQty = pp.getTakeQty();
		usageDateRange = pp.getUsageDateRange();

		contactName = pp.getContactName();
		contactMobile = pp.getContactMobile();
		address = pp.getAddress();
		// These run in order inside one try, so if the province id does not parse, the city and
		// county ids are never parsed and stay null.
		try {
			if(pp.getProvinceId()!=null)
				provinceId = Long.valueOf(pp.getProvinceId());
			if(pp.getCityId()!=null)
				cityId = Long.valueOf(pp.getCityId());
			if(pp.getCountyId()!=null)
				countyId = Long.valueOf(pp.getCountyId());
		}catch (Exception e) {
			e.printStackTrace();
		}

		// An empty clinic memo becomes "" and its row is hidden, so later code can call equals on
		// remark.
		if(UtilString.isEmpty(remark)) {
			remark = "";
			memoRL.setVisibility(View.GONE);
		}
		if(UtilString.isNotBlank(usageDateRange)) {
			usageDateRangeRL.setVisibility(View.VISIBLE);
			usageDateRangeTV.setText(usageDateRange);
		}

		prescriptionName = pp.getPrescriptionName();

		drugType = pp.getDrugType();
		processingWayInt = pp.getProcessingWay();
		// With no stored processing way, a KLJ prescription whose takeway is the liquid-extract
		// value falls back to "3"; every other case falls back to "0".
		if(pp.getProcessingWay()!=null)
			processingWay = ""+pp.getProcessingWay();
		else
			processingWay = (pp.getDrugType().equals("KLJ") && pp.getTakeway()!=null && (pp.getTakeway().equals("流浸膏"))) ? "3": "0";
		takeMedicineTime = pp.getTakeMedicineTime();
		doctorAdvice = pp.getDoctorAdvice();
		fuliao = pp.getFuliao();
		diabetes = pp.getDiabetes();
		if(UtilString.isBlank(takeMedicineTime)) {
			takeMedicineTime = "";
			takeTimeRL.setVisibility(View.GONE);
		}
		if(UtilString.isBlank(doctorAdvice)) {
			doctorAdvice = "";
			adviceRL.setVisibility(View.GONE);
		}
		if(UtilString.isNotBlank(diabetes)) {
			diabetesRL.setVisibility(View.VISIBLE);
			diabetesTV.setText(diabetes);
		}
		if(UtilString.isNotBlank(fuliao)) {
			fuliaoRL.setVisibility(View.VISIBLE);
			fuliaoTV.setText(fuliao);
		}
		// Picks the processing-way label. For KLJ, "3" keeps the liquid-extract label and any
		// other value shows granules. For other types, each code maps to its own label, such as
		// "6" to large honey pills, and any unlisted code shows "".
		String extraPre = "流浸膏";
		if(drugType.equals("KLJ")){
			if(!processingWay.equals("3")){
				extraPre = "中药颗粒剂";
			}
		}else {
			if(processingWay.equals("0")){
				extraPre = "中药饮片";
			}else  if(processingWay.equals("1")){
				extraPre = "水丸";
			}else  if(processingWay.equals("2")){
				extraPre = "散剂";
			}
			else if(processingWay.equals("3")){
				extraPre = "膏方";
			}else  if(processingWay.equals("6")){
				extraPre = "大蜜丸";
			}else  if(processingWay.equals("7")){
				extraPre = "小蜜丸";
			}else  if(processingWay.equals("8")){
				extraPre = "胶囊";
			}else {
				extraPre = "";
			}

		}


		// Recomputed from the prescription's items, which replaces the null-safe count above and
		// assumes the item list is not null.
		drugQty = pp.getItems().size();

		qty = ""+pp.getQty();
		inquiryFee = ""+pp.getInquiryFee();
		if(UtilString.isNotBlank(inquiryFee))
			inquiryFeeTV.setText(inquiryFee+"元");

		// The order total label is a main text followed by a grey, size-13 note saying that
		// shipping and processing fees are not included.
		orderPriceLabTV.setText(SystemUtils.createSpannableString(
				"订单合计", "(不含运费和加工费)",
				"#8E8E93",
				Integer.valueOf(13)));
		// initSummary runs before the other views are filled, so the price texts and the per-dose
		// summary show straight away.
		initSummary();
		initGridView();
		// Builds text such as "name 男 30岁". Sex and age are appended only when they are non-empty.
		String patientInfo = fullname;

		if(!TextUtils.isEmpty(sex)) {
			patientInfo += " "+sex;
		}
		if(!TextUtils.isEmpty(age)) {
			patientInfo += " "+age+"岁";
		}

		patientInfoTV.setText(patientInfo);

		diagnosisTV.setText(diagnosis);
		qtyET.setText(qty+"剂");
		takeTimeTV.setText(takeMedicineTime==null ? "":takeMedicineTime);

		// If the advice is "--", the value that will be posted is cleared, but the display keeps
		// the original text. Display text longer than 15 characters is cut to its first 15 plus
		// "...", so 20 characters show as 15 and "...".
		String adviceText = doctorAdvice;
		if(adviceText!=null) {
			if(adviceText.equals("--")) doctorAdvice="";
			if(adviceText.length()>15) adviceText=adviceText.substring(0,15)+"...";
		}
		memoTV.setText(adviceText==null ? "":adviceText);

		String remarkText = remark;
		if(remarkText!=null && remarkText.length()>15) remarkText=remarkText.substring(0,15)+"...";
		memoToClinicTV.setText(remarkText==null ? "":remarkText);
		processingWayTV.setText(extraPre);
		// Usage and dosage are joined with a full-width comma, and the takeway text, if any, is
		// put in front separated by a space.
		String usageText = usage+"，"+dosage;
		if(UtilString.isNotBlank(takeway)) {
			usageText = takeway+" "+usageText;
		}
		usageTV.setText(usageText);

		if(UtilString.isEmpty(prescriptionName)) {
			prescriptionNameTV.setText("");
			prescriptionNameRL.setVisibility(View.GONE);
		} else {
			prescriptionNameTV.setText(prescriptionName);
		}

		guardianId = pp.getGuardianId();
		guardianFullname = pp.getGuardianFullname();
		relationName = pp.getRelationName();
		// The guardian row appears only when a guardian name is present, with the relation name in
		// full-width brackets when one is given.
		if(UtilString.isNotBlank(guardianFullname)) {
			String guardianName = guardianFullname;
			if(UtilString.isNotBlank(relationName)) {
				guardianName += "（"+relationName+"）";
			}
			guardianLL.setVisibility(View.VISIBLE);
			guardianInfoTV.setText(guardianName);
		} else {
			guardianLL.setVisibility(View.GONE);
		}

		// The "prescription_send_to_wx_success" broadcast leads to the finish page. It must be
		// registered here and is unregistered in onDestroy.
		IntentFilter intentFilterPrSendWx = new IntentFilter();
		intentFilterPrSendWx.addAction("prescription_send_to_wx_success");
		wxReceiver = new PrescriptionSendByWXSuccessReceiver();
		registerReceiver(wxReceiver, intentFilterPrSendWx);

		// The dosage row is shown only for ZY with processing way "0". Its text is the decoction
		// choice, where "1" recommends proxy decoction, "0" recommends self decoction and anything
		// else, including null, means either, followed by processingUnit after a comma.
		dosageRL.setVisibility(View.GONE);
		if(drugType.equals("ZY")) {
			if(this.processingWay.equals("0"))
				dosageRL.setVisibility(View.VISIBLE);
			String processingTxt = "";
			if(this.processing!=null) {
				if(this.processing.equals("1")) { //1.代煎，0自煎
					processingTxt = "推荐代煎";
				} else if(this.processing.equals("0")) {
					processingTxt = "推荐自煎";
				} else {
					processingTxt = "皆可";
				}
			} else {
				processingTxt = "皆可";
			}

			if(UtilString.isNotBlank(processingUnit)) {
				processingTxt += ","+processingUnit;
			}
			dosageTV.setText(processingTxt);

		} else if(!drugType.equals("KLJ")){
			usage = "";
			dosage = "";
			qty = "1";
			processingWayRL.setVisibility(View.GONE);
			usageRL.setVisibility(View.GONE);
			qtyRL.setVisibility(View.GONE);
		}
		initInquiryFeeLabText("医事服务费", "(患者端单列展示)");

		// The inquiry fee row is shown only for a positive fee. A null or zero fee hides it,
		// although initSummary still adds any non-null fee to the order total.
		if(pp.getInquiryFee()!=null && pp.getInquiryFee()>0d) {
			inquiryFeeRL.setVisibility(View.VISIBLE);
		} else {
			inquiryFeeRL.setVisibility(View.GONE);
		}

		//自采业务
		if(privateClinic!=null && privateClinic.intValue() == 2) {
			patientInfoLL.setVisibility(View.GONE);
			qtyRL.setVisibility(View.GONE);
			processingWayRL.setVisibility(View.GONE);
			usageRL.setVisibility(View.GONE);
			takeTimeRL.setVisibility(View.GONE);
			adviceRL.setVisibility(View.GONE);
			prescriptionNameRL.setVisibility(View.GONE);
			dosageRL.setVisibility(View.GONE);
			pageTitleTV.setText("采购下单");
		}

		// The font views are registered and applied first. resetGridView runs last because it
		// measures item views from the adapter that initGridView created.
		initBigFontViews();
		displayBigFont(true);
		resetGridView();

	}

	private void initGridView() {
		drugSelectedAdapter = new DrugSelectedGridAdapter(PrescriptionPreviewActivity.this, drugList, drugType, true, true, 0, handler);
		drugsGV.setAdapter(drugSelectedAdapter);
		drugSelectedAdapter.notifyDataSetChanged();
	}

	/**
	 * Gives the grid a fixed height equal to the sum of one measured item per row. With two
	 * columns and 5 drugs, items 0, 2 and 4 are measured, giving three rows. Before KitKat, a
	 * fixed 50 or 425 per row is used instead.
	 */
	private void resetGridView() {
		//动态设置GridView的列数和高度
		int mCol = 1;
		if(drugType.equals("ZY") || drugType.equals("KLJ")) {
			mCol = 2;
		}
		drugsGV.setNumColumns(mCol);
		int totalHeight = 0;
		for (int i = 0; i < drugSelectedAdapter.getCount(); i+=mCol) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
				View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
				if(listItem!=null) {
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
			} else {
				if(drugType.equals("ZY") || drugType.equals("KLJ")) {
					totalHeight += 50;
				} else {
					totalHeight += 425;
				}
			}
		}
		ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
		if(drugType.equals("ZY") || drugType.equals("KLJ")  ) {
			params.height = totalHeight ;
		} else {
			// For single-column types with at least three items, 50 is taken off the summed
			// height.
			if(drugSelectedAdapter.getCount() >= 3) {
				totalHeight = totalHeight - 50;
				params.height = totalHeight;
			}else
				params.height = totalHeight;
		}

		// This cast needs the grid's parent to supply margin layout params. Left and right margins
		// of 10 are then applied.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
		mlp.setMargins(10, 0, 10, 0);
		drugsGV.setLayoutParams(params);
	}

	private void initInquiryFeeLabText( String inquiryFeeStr1, String inquiryFeeStr2) {
		inquiryFeeLabTV
				.setText(SystemUtils.createSpannableString(inquiryFeeStr1,
						inquiryFeeStr2,
						"#8E8E93",
						Integer.valueOf(13)));
	}

	/**
	 * The list is cleared first so that repeated calls do not register a view twice. Each call
	 * passes a view id and two sizes, the larger one first.
	 */
	private void initBigFontViews(){
		viewVOList.clear();
		genViewVO(R.id.tv_lab_patient_info,18f,14f);
		genViewVO(R.id.tv_patient_info,18f,14f);
		genViewVO(R.id.tv_lab_diagnosis,18f,14f);
		genViewVO(R.id.tv_diagnosis,18f,14f);
		genViewVO(R.id.tv_name,16f,14f);
		genViewVO(R.id.tv_prescription_sumary,15f,13f);
		genViewVO(R.id.tv_lab_processing_way,18f,14f);
		genViewVO(R.id.tv_processing_way,18f,14f);
		genViewVO(R.id.tv_lab_qty,18f,14f);
		genViewVO(R.id.tv_qty,18f,14f);
		genViewVO(R.id.tv_lab_usage,18f,14f);
		genViewVO(R.id.tv_usage,18f,14f);
		genViewVO(R.id.tv_lab_dosage,18f,14f);
		genViewVO(R.id.tv_dosage,18f,14f);
		genViewVO(R.id.tv_lab_take_medicine_time,18f,14f);
		genViewVO(R.id.tv_take_medicine_time,18f,15f);
		genViewVO(R.id.tv_doctor_advice_tip,18f,14f);
		genViewVO(R.id.tv_doctor_advice,18f,14f);
		genViewVO(R.id.tv_memo_tip,18f,14f);
		genViewVO(R.id.tv_memo,18f,14f);
		genViewVO(R.id.tv_lab_prescription_name,18f,14f);
		genViewVO(R.id.tv_prescription_name,18f,14f);
		genViewVO(R.id.tv_lab_totalPrice,18f,14f);
		genViewVO(R.id.tv_totalPrice,18f,14f);
	}

	/**
	 * An "ACK" code shows a toast and leaves through the draft path of gotoFinishPage. Any other
	 * code shows errorMsg in a one-button dialog. A reply missing errorCode or errorMsg throws
	 * JSONException, which is only printed, so nothing is shown.
	 */
	private void afterSaveDraft(String resultJsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			final String errorCode = jsonObject.getString("errorCode");
			final String errorMsg = jsonObject.getString("errorMsg");
			if("ACK".equals(errorCode)) {
				Toast.makeText(PrescriptionPreviewActivity.this, "草稿保存成功", Toast.LENGTH_SHORT).show();
				gotoFinishPage(true);
			} else {
				forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
					@Override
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

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns silently on an empty reply or when errorCode is missing. On "ACK", notifyByApp,
	 * totalPrice, createdOn and expressInfo are read with getters that throw if a key is absent,
	 * and a throw aborts the routing below. A failure reply is read from "message", not
	 * "errorMsg".
	 */
	private void afterSubmitPrescription(String resultJsonStr) {
		hideLoadingDialog();
		if(TextUtils.isEmpty(resultJsonStr)) return;
		try {
			String errorCode="";
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			if(jsonObject.has("errorCode"))
				errorCode = jsonObject.getString("errorCode");
			else
				return;
			if("ACK".equals(errorCode)) {
				notifyByApp = jsonObject.getBoolean("notifyByApp");
				totalPrice = jsonObject.getString("totalPrice");
				String createdOn = jsonObject.getString("createdOn");
				if(jsonObject.has("patientPrescriptionId"))
					newPrescriptionId = jsonObject.getString("patientPrescriptionId");
				if(jsonObject.has("orderNo")) {
					orderNo = jsonObject.getString("orderNo");
				}
				pp.setCreatedOn(createdOn);
				expressInfoArr = jsonObject.getJSONArray("expressInfo");
				if(notifyByApp!=null && notifyByApp.booleanValue()) {

				}

				// After a successful add, weixin shares the new prescription, payByDoctor opens
				// the order detail with request 21, and every other send way goes to the finish
				// page.
				if("weixin".equals(sendWay)) {
					gotoSharePage();
				} else {
					if("payByDoctor".equals(sendWay)) {
						// Reuses the launching intent, so all of its original extras go along,
						// with these four overwritten.
						intent.setClass(this, PrescriptionOrderDetailActivity.class);
						intent.putExtra("prescriptionId",newPrescriptionId);
						intent.putExtra("orderNo",orderNo);
						intent.putExtra("privateClinic",privateClinic);
						intent.putExtra("fromPage","");
						startActivityForResult(intent, 21);
						return;
					}
					gotoFinishPage(false);
				}
			} else {
				String errorMsg = jsonObject.getString("message");
				Toast.makeText(PrescriptionPreviewActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always deletes the local draft cache first. A non-assistant draft save returns to the screen
	 * named by entryClass with CLEAR_TOP, or to the index when entryClass is empty. Every other
	 * case sets RESULT_OK and opens the finish page with the prescription and express info.
	 */
	private void gotoFinishPage(Boolean isDraft){
		//跳转到完成页面
		delDraftCacheVO();
		Intent finishIntent = new Intent(this, PrescriptionFinishedActivity.class);
		finishIntent.putExtra("unSelectPatient",unSelectPatient);
		if(pp!=null) {
			finishIntent.putExtra("latestPrescription", pp);
		}
		finishIntent.putExtra("expressInfo", expressInfoArr!=null ? expressInfoArr.toString():"");
		finishIntent.putExtra("entryClass", entryClass==null ? "" : entryClass);
		finishIntent.putExtra("entryObjectId", entryObjectId==null ? "" : entryObjectId);
		if(UtilString.isNotBlank(groupType)) {
			finishIntent.putExtra("groupNo",groupNo);
			finishIntent.putExtra("groupType",groupType);
			finishIntent.putExtra("groupName",groupName);
		}
		if(isDraft && !isAssistant()) {
			Intent i = new Intent();
			if(TextUtils.isEmpty(entryClass)) {
				i.setClass(this, IndexActivity.class);
			} else {
				if(TextUtils.equals(entryClass, "PatientListActivity")) {
					i.setClass(this, PatientListActivity.class);
					i.putExtra("pickPatient",true);
				} else if(TextUtils.equals(entryClass, "Chat")) {
					// The chat partner's id is read from the launching intent, not from any field
					// on this screen.
					String chatUserId = getIntent().getStringExtra("userId");
					i.putExtra("userId",chatUserId);
					i.setClass(this, ChatActivity.class);
				}else if(TextUtils.equals(entryClass, "PrescribeHistoryDetailActivity")) {
					i.setClass(this, PrescribeHistoryDetailActivity.class);
					i.putExtra("prescriptionId",entryObjectId);
				}
			}

			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		} else {
			setResult(RESULT_OK);
			startActivity(finishIntent);
			finish();
		}
	}

	/**
	 * Formats totalPrice to two places through NumberUtils. A null price becomes "", which fails
	 * to parse, and the NumberFormatException is caught, so the text keeps the unformatted value.
	 */
	private void afterPriceLoaded(){
		if(totalPrice==null) totalPrice = "";
		try {
			totalPrice = ""+NumberUtils.numberFormat(Double.parseDouble(totalPrice), 2);
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
		String priceText = "合计："+totalPrice+"元";
		totalPriceTV.setText(priceText);
		initSummary();
	}

	/**
	 * The summary shows the drug count, and for ZY and KLJ also the per-dose unit price. The order
	 * price is totalPrice plus any inquiry fee, passed through numberFormat. For example, "120.5"
	 * with a fee of 30.0 sums to 150.5. An unparseable total adds nothing, but the fee is still
	 * added.
	 */
	private void initSummary() {
		if(unitPrice==null) unitPrice = "0.0";
		try {
			unitPrice = ""+NumberUtils.numberFormat(Double.parseDouble(unitPrice), 2);
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
		String priceText = "（共计"+drugQty+"种药）";
		if(drugType.equals("ZY") || drugType.equals("KLJ")) {
			priceText = "（共计"+drugQty+"味药，每剂"+unitPrice+"元）";
		}
		summaryTV.setText(priceText);

		Double orderPrice = 0.0;
		if(totalPrice==null) totalPrice = "0.0";
		try {
			totalPrice = ""+NumberUtils.numberFormat(Double.parseDouble(totalPrice), 2);
			orderPrice += Double.parseDouble(totalPrice);
		}catch (NumberFormatException e) {
			e.printStackTrace();
		}
		priceText = totalPrice+"元";
		totalPriceTV.setText(priceText);

		if(pp.getInquiryFee()!=null) {
			orderPrice += pp.getInquiryFee();
		}

		orderPrice = NumberUtils.numberFormat(orderPrice, 2);
		priceText = ""+orderPrice+"元";
		orderPriceTV.setText(priceText);
	}

	/**
	 * An assistant with a draft withdraws it, and an assistant without one saves a draft, which is
	 * posted with status "audit". A doctor first goes through the signature check.
	 */
	private void startSend() {

		if(isAssistant!=null && isAssistant.intValue() == 1) {
			if(UtilString.isNotBlank(draftId)) {
				cancelAuditDraft();
				return;
			} else {
				new SavePrescriptionDraftThread().start();
				return;
			}
		}

		new checkDoctorSignThread().start();
	}

	/**
	 * Bound through the ViewInject click attribute. The add-address button passes false so that it
	 * can clear an address that is already set, while the address row passes true and always opens
	 * the list.
	 */
	public void click(View v) {
		switch (v.getId()) {
			case R.id.iv_adjust_btn:
				gotoEditPrePage();
				break;
			case R.id.rl_prescription_send:
				startSend();
				break;
			case R.id.rl_save_draft:
				savePreDraft();
				break;
			case R.id.toback:
				finish();
				break;
			case R.id.rl_add_address:
				gotoAddress(false);
				break;
			case  R.id.ll_patient_address:
				gotoAddress(true);
				break;
			case  R.id.tv_address_edit:
				cancelAddress();
				break;
			case R.id.rl_audit_draft:
				rejectAuditDraft();
				break;
			case R.id.rl_weixin_send:
				sharePreByWeixin();
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the address editor with request code 10, and only when an address is already chosen.
	 */
	private void editAddress() {
		if(patientAddress!=null) {
			Intent editIntent = new Intent();
			editIntent.setClass(context, AddressNewActivity.class);
			editIntent.putExtra("editAddress", patientAddress);
			startActivityForResult(editIntent, 10);
		}
	}

	/**
	 * Clears every address field, so later draft and add posts send empty strings for them. It
	 * then resets the button to its add state.
	 */
	private void cancelAddress() {
		provinceId = null;
		cityId = null;
		countyId = null;
		addressId = null;
		contactName = null;
		contactMobile = null;
		province = null;
		city = null;
		county = null;
		address = null;

		addressTV.setText("");
		patientAddressLL.setVisibility(View.GONE);
		patientAddress = null;
		changeAddressBtn();
	}

	/**
	 * Joins the contact, region and street into one line with the prefix in bold. The button then
	 * switches to its clear state, since patientAddress is set.
	 */
	private void showAddress() {
		String oldContent = "患者收货地址：";
		String showContent = oldContent+contactName+" "+contactMobile+" "+province+" "+city+" "+county+" "+address;
		SpannableString styledText = new SpannableString(showContent);
		int firstIndex = showContent.indexOf(oldContent);
		if(firstIndex>=0) {
			styledText.setSpan(new StyleSpan(Typeface.BOLD), firstIndex , firstIndex + oldContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		addressTV.setText(styledText);
		patientAddressLL.setVisibility(View.VISIBLE);
		changeAddressBtn();
	}

	/**
	 * The button's look and text follow patientAddress. When it is null the button offers to fill
	 * in an address; otherwise it offers to clear it. gotoAddress uses the same field to decide
	 * which action to take.
	 */
	private void changeAddressBtn() {
		if(patientAddress==null) {
			addAddressRL.setBackground(context.getResources().getDrawable(R.drawable.button_lightblue_v3_bg_corner20));
			addAddressLabTV.setTextColor(context.getResources().getColor(R.color.green_default));
			addAddressLabTV.setText("帮填地址");
		} else {
			addAddressRL.setBackground(context.getResources().getDrawable(R.drawable.button_lightred_v3_bg_corner20));
			addAddressLabTV.setTextColor(context.getResources().getColor(R.color.consult_tip_text_color));
			addAddressLabTV.setText("清除地址");
		}
	}

	private void rejectAuditDraft() {
		showLoadingDialog("处理中");
		new RejectAuditDraftThread().start();
	}

	private void cancelAuditDraft() {
		showLoadingDialog("处理中");
		new CancelAuditDraftThread().start();
	}

	private void savePreDraft() {
		new PrescriptionPreviewActivity.SavePrescriptionDraftThread().start();
	}

	/**
	 * Posts the current fields as a draft, with draftStatus "audit" for an assistant and "enable"
	 * otherwise. The reply goes to message 30, and any exception, including one from the request,
	 * becomes message 3 with a network error text.
	 */
	private class SavePrescriptionDraftThread extends Thread{
		@Override
		public void run() {
			try {

				Map<String,String> params=new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");

				params.put("mobile", mobile != null ? mobile : "");
				params.put("fullName", fullname != null ? fullname : "");
				params.put("sex", sex != null ? sex : "");
				params.put("age", age != null ? age : "");
				params.put("ageUnit", ageUnit != null ? ageUnit : "");
				params.put("actualPatientId",actualPatientId!=null ? actualPatientId :"");
				params.put("doctorPrescriptionId", "");
				params.put("hospitalId", "");
				params.put("qty", ""+qty);
				params.put("usage", usage);
				params.put("dosage", dosage);
				params.put("diagnosis", diagnosis);
				params.put("memo", remark!=null ? remark : "");
				params.put("drugType", drugType);
				params.put("inquiryFee", ""+inquiryFee);
				// processingWay is sent only for ZY and KLJ. The add thread applies the same rule.
				if(drugType!=null && (drugType.equals("ZY") || drugType.equals("KLJ")))
					params.put("processingWay", ""+processingWay);
				params.put("processingUnit", processingUnit != null ? processingUnit : "");
				params.put("dataJson", dataJson);
				params.put("takeMedicineTime", takeMedicineTime);
				params.put("doctorAdvice", doctorAdvice);
				params.put("relatedOrderNo",  relatedOrderNo!=null ? relatedOrderNo : "");
				params.put("discount", discount!=null ? discount : "");
				params.put("fuliao", fuliao != null ? fuliao : "");

				params.put("takeway", takeway != null ? takeway : "");
				params.put("processing", processing != null ? processing : "");
				params.put("takeTimesDaily", takeTimesDaily != null ? takeTimesDaily : "");
				params.put("takeQty", takeQty != null ? takeQty : "");
				params.put("usageDateRange", usageDateRange != null ? usageDateRange : "");
				params.put("contactMobile", contactMobile != null ? contactMobile : "");
				params.put("contactName", contactName != null ? contactName : "");
				params.put("address", address != null ? address : "");
				params.put("addressId", addressId != null ? ""+addressId : "");
				params.put("provinceId", provinceId != null ? ""+provinceId : "");
				params.put("cityId", cityId != null ? ""+cityId : "");
				params.put("countyId", countyId != null ? ""+countyId : "");


				if(UtilString.isNotBlank(groupType)) {
					params.put("groupType",groupType);
					params.put("groupNo", groupNo);
					params.put("groupName",groupName);
				}
				if(privateClinic!=null) {
					params.put("privateClinic", ""+privateClinic);
				}

				if(isAssistant()) {
					params.put("draftStatus", "audit");
				} else {
					params.put("draftStatus", "enable");
				}

				// synPost blocks until the reply arrives, which is why it runs on this worker
				// thread and not on the main thread.
				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.rx-service.example/gateway/savePrescriptionDraft.action", params);
				Log.e("请求返回", resultStr);

				Message msg = handler.obtainMessage(30);
				Bundle data = msg.getData();
				data.putString("resultJsonStr", resultStr);
				handler.sendMessage(msg);

			} catch (Exception  e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				Bundle data = msg.getData();
				data.putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}

	/**
	 * When called with false, a chosen address is cleared instead of changed. When called with
	 * true, or when no address is set, the address list opens with request code 10.
	 */
	private void gotoAddress(boolean isAddPage) {

		if(!isAddPage && patientAddress!=null) {
			cancelAddress();
		}else {
			Intent addAddressIntent = new Intent();
			addAddressIntent.setClass(context, AddressListActivity.class);
			startActivityForResult(addAddressIntent, 10);
		}
	}

	/**
	 * Only RESULT_OK is handled. Request 5 is the signature, 10 the address, 11 the send option,
	 * 20 the app patient and 56 the phone contact; the order-detail result 21 is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode ==  RESULT_OK) {
			if(requestCode==5) {
				if(!TextUtils.isEmpty(data.getStringExtra("doctorSignPic"))) {
					submitPrescription();
				}else {
					Toast.makeText(this, "签名失败，处方不能提交", Toast.LENGTH_SHORT).show();
				}
			}else if(requestCode==10) {
				if(data!=null) {
					patientAddress = (PatientAddress) data.getSerializableExtra("patientAddress");
					if(patientAddress!=null) {
						provinceId = patientAddress.getProvinceId();
						cityId = patientAddress.getCityId();
						countyId = patientAddress.getCountyId();
						province = patientAddress.getProvince();
						city = patientAddress.getCity();
						county = patientAddress.getCounty();
						address = patientAddress.getAddress();
						contactMobile = patientAddress.getContactMobile();
						contactName = patientAddress.getContactName();
						addressId = patientAddress.getAddressId();
					}
					showAddress();
				}
			}else if(requestCode==11) {
				if(data != null){
					String selectName = data.getStringExtra("content");
					if(!TextUtils.isEmpty(selectName)){
						// Options are matched by their display text, so these strings must stay
						// identical to the labels built in genSelectOptions.
						if(selectName.equals("微信患者")) {
							// Before the prescription exists, the weixin choice clears the patient
							// and goes through the discount check and the add post. Once a
							// previous add has set newPrescriptionId, it only shares again without
							// creating a second prescription.
							if(UtilString.isBlank(newPrescriptionId)) {
								patientAccountNo = "";
								sendWay = "weixin";
								addByPatient = "";
								toPatientList = "";
								gotoCheckDrugDiscount();
							} else {
								gotoSharePage();
							}
						} else if(selectName.equals("APP患者")) {
							sendWay = "app";
							addByPatient = "";
							toPatientList = "";
							// Reuses the launching intent to open the patient picker with request
							// code 20. The chosen patient's account then goes through the discount
							// check.
							intent.setClass(this, PatientListV2Activity.class);
							intent.putExtra("fullName",pp.getFullname()!=null ? pp.getFullname():"");
							intent.putExtra("patientAccountNo",pp.getPatientAccountNo()!=null ? pp.getPatientAccountNo():"");
							intent.putExtra("pickPatient",1);
							startActivityForResult(intent, 20);
						} else if(selectName.equals("代客支付")) {
							// Pay-by-doctor sends no patient account and marks addByPatient "3". A
							// successful add then opens the order detail.
							sendWay = "payByDoctor";
							patientAccountNo = "";
							addByPatient = "3";
							toPatientList = "";
							gotoCheckDrugDiscount();
						} else if(selectName.equals("手机患者")) {
							addByPatient = "";
							boolean hasContactPermission = true;
							// If the contacts permission is missing, it is requested and nothing
							// else happens here, so the user has to pick the phone option again
							// after granting it.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								if (ActivityCompat.checkSelfPermission(PrescriptionPreviewActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
									requestContactPermission();
									hasContactPermission = false;
								}
							}
							if(hasContactPermission) {
								Intent contactIntent = new Intent(this, InviteContactActivity.class);
								contactIntent.putExtra("opt", "invitePreacription");
								contactIntent.putExtra("inviteType", "prescription");
								contactIntent.putExtra("fullName",fullname!=null ? fullname : "");
								startActivityForResult(contactIntent, 56);
							}
						}
					}
				}
			} else if(requestCode==20) {
				if(data!=null) {
					Patient p = (Patient) data.getSerializableExtra("patient");
					if (p != null) {
						patientAccountNo = p.getAccountNo();
						gotoCheckDrugDiscount();
					} else {
						Toast.makeText(context, "请选择患者", Toast.LENGTH_SHORT).show();
					}
				}
			} else if(requestCode==56) {
				Patient p = (Patient) data.getSerializableExtra("contactPatient");
				if(p!=null) {
					sendWay = "";
					patientAccountNo = "";
					addByPatient = "";
					// The contact's mobile number replaces both the posted patient mobile and
					// notifyMobile. A blank number stops the flow with a toast; otherwise
					// toPatientList is set to "true" for the add post.
					notifyMobile = mobile = p.getMobile();
					if(UtilString.isBlank(mobile)) {
						toPatientList = "";
						Toast.makeText(context, "请选择手机联系人", Toast.LENGTH_SHORT).show();
					} else {
						toPatientList = "true";
						gotoCheckDrugDiscount();
					}
				}else {
					Toast.makeText(context, "请选择患者", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Like the weixin option in the send picker, except that patientAccountNo is left as it is.
	 * The add thread still sends an empty patient account for weixin.
	 */
	private void sharePreByWeixin() {
		if(UtilString.isBlank(newPrescriptionId)) {
			sendWay = "weixin";
			addByPatient = "";
			toPatientList = "";
			gotoCheckDrugDiscount();
		} else {
			gotoSharePage();
		}
	}


	/**
	 * Builds a mini-program share message that carries the new prescription id and order number,
	 * with a thumbnail taken from a raw resource, and sends it to a chat session through the
	 * WeChat SDK. Any exception is only printed. Success is reported back through the broadcast
	 * receiver.
	 */
	private void gotoSharePage() {
		try{
			WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
			miniProgramObj.webpageUrl = "https://m.rx-service.example/p/"+newPrescriptionId;//兼容低版本的网页链接
			miniProgramObj.userName = "gh_MINI_PROGRAM_ID";     // 小程序原始id
			miniProgramObj.path = "pages/prescription/prescriptionDetail/prescriptionDetail?preId="+newPrescriptionId+"&orderNo="+orderNo;            //小程序页面路径

			WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
			msg.title = "分享给您一份用药建议";                    // 小程序消息title
			msg.description = "";               // 小程序消息desc

			Resources res = context.getResources();
			InputStream in = res.openRawResource(R.raw.weixin_share_chufang);
			Bitmap thumb = new BitmapDrawable(context.getResources(), in).getBitmap();
			msg.thumbData = UtilString.bmpToByteArray(thumb, true);    // 小程序消息封面图片


			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage"); // transaction字段用与唯一标示一个请求
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;  // 会话
			weixinAPI.sendReq(req);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The transaction tag is the type followed by the current milliseconds, or only the
	 * milliseconds when the type is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}



	/**
	 * The result returns under request code 5. onActivityResult submits only if "doctorSignPic" is
	 * non-empty.
	 */
	private void gotoSign() {
		Intent intent = new Intent();
		intent.setClass(context, SignatureActivity.class);
		intent.putExtra("fromActivity","prescription");
		startActivityForResult(intent, 5);
	}

	/**
	 * Reached once a signature is on file. Without a fixed patient, the send-option picker opens.
	 * Otherwise a leftover weixin sendWay is cleared so the add post targets the known patient
	 * account.
	 */
	private void submitPrescription() {
		Log.e("unSelectPatient==",unSelectPatient+"==="+fromIndex);
		if(unSelectPatient) {
			showSendOption();
		} else {
			if(sendWay!=null && (sendWay.equals("weixin")))
				sendWay = "";
			gotoCheckDrugDiscount();
		}
	}

	private void showSendOption() {
		Intent intent = new Intent();
		intent.putExtra("title", "选择发送的患者");
		intent.putExtra("options", genSelectOptions());
		intent.setClass(context, BottomSelectDialogV3Activity.class);
		startActivityForResult(intent, 11);
	}

	/**
	 * Assistants get only the app-patient and pay-by-doctor options, while other users also get
	 * weixin and phone contact. The labels must match the ones compared in onActivityResult.
	 */
	private ArrayList<OptionVO> genSelectOptions() {
		ArrayList<OptionVO> list = new ArrayList<>();
		list.add(new OptionVO("APP患者", "app"));

		Integer isAssistant = sharedata.getInt("user_is_assistant_"+ doctorAccountNo, 0);
		if(isAssistant==null || isAssistant.intValue()!=1) {
			list.add(new OptionVO("微信患者", "weixin"));
			list.add(new OptionVO("手机患者", "contact"));
		}

		list.add(new OptionVO("代客支付", "payByDoctor"));
		return list;
	}

	/**
	 * Dismisses the loading dialog and unregisters the receiver. Any exception from either step is
	 * caught so that super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy () {
		try{
			if(dialog_load!=null)
				dialog_load.dismiss();

			if (wxReceiver != null) {
				unregisterReceiver(wxReceiver);
				wxReceiver = null;
			}
		}catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}

	/**
	 * Inner, not static, so onReceive can call gotoFinishPage on the activity that registered it.
	 */
	class PrescriptionSendByWXSuccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("处方分享微信患者","成功");
			gotoFinishPage(false);
		}

	}
	private void gotoCheckDrugDiscount() {

		if(drugType.equals("ZCY")) {
			try {
				showLoadingDialog("提交中");
			}catch (Exception e) {
				e.printStackTrace();
			}
			// If this thread gets no reply or fails, it posts an error message, which hides the
			// loading dialog, and nothing is submitted.
			new checkDrugDiscountThread().start();
		} else {
			gotoAddPage();
		}
	}

	/**
	 * Shows the server's message whatever the result. Only on "ACK" does confirming also set
	 * RESULT_OK and close the screen.
	 */
	private void afterRejectAuditDraft(String resultJsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			final String errorCode = jsonObject.getString("errorCode");
			final String errorMsg = jsonObject.getString("errorMsg");
			forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.rl_confirm_btn:
							forceDialog.dismiss();
							if("ACK".equals(errorCode)) {
								setResult(RESULT_OK);
								finish();
							}
							break;
						default:
							break;
					}
				}
			});
			forceDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same handling as the reject reply: the message is always shown, and the screen closes with
	 * RESULT_OK only on "ACK".
	 */
	private void afterCancelAuditDraft(String resultJsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			final String errorCode = jsonObject.getString("errorCode");
			final String errorMsg = jsonObject.getString("errorMsg");

			forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.rl_confirm_btn:
							forceDialog.dismiss();
							if("ACK".equals(errorCode)) {
								setResult(RESULT_OK);
								finish();
							}
							break;
						default:
							break;
					}
				}
			});
			forceDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * On "ACK" with non-empty changedIds, matching drugs take the new discountQty, discounted and
	 * discountRate values, and the user must confirm before the add post runs. For example,
	 * changedIds ["12"] lists drug 12's name in the dialog. Any other reply, or a JSON error, goes
	 * straight to gotoAddPage.
	 */
	private void afterCheckDrugDiscount(String resultJsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");

			if(errorCode.equals("ACK")) {
				JSONArray drugsArr = jsonObject.getJSONArray("drugs");
				JSONArray drugIdsArr = jsonObject.getJSONArray("changedIds");

				if(drugIdsArr!=null && drugIdsArr.length()>0) {
					Map<String, String> drugIdsMap = new HashMap<String ,String>();
					int idsLen = drugIdsArr.length();
					for(int i=0; i<idsLen; i++) {
						drugIdsMap.put(drugIdsArr.getString(i), drugIdsArr.getString(i));
					}
					Map<String ,JSONObject> drugsMap = new HashMap<String, JSONObject>();
					int drugsLen = drugsArr.length();

					for(int i=0; i<drugsLen; i++) {
						JSONObject aDrug = drugsArr.getJSONObject(i);
						drugsMap.put(aDrug.getString("drugId"), aDrug);
					}

					String msg = "";
					for(Drug d : drugList) {
						// Drug ids are compared as strings. A changed drug is listed in the
						// message even when the drugs array has no entry for it, in which case its
						// values stay as they were.
						if(drugIdsMap.containsKey(""+d.getDrugId())) {
							msg += d.getDrugName()+"\n";
							JSONObject aDrug = drugsMap.get(""+d.getDrugId());
							if(aDrug!=null) {
								d.setDiscountQty(aDrug.getInt("discountQty"));
								d.setDiscounted(aDrug.getInt("discounted"));
								d.setDiscountRate(aDrug.getDouble("discountRate"));
							}
						}
					}

					dataJson = JsonUtil.getDrugJson(drugList);
					drugSelectedAdapter.notifyDataSetChanged();
					msg += "\n是否继续提交处方？";
					existDialog = new DialogSelect(context, msg, "以下药品优惠发生变化", "继续", "取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int id = v.getId();
							switch (id) {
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
			e.printStackTrace();
		}
		gotoAddPage();
	}

	/**
	 * Any failure to show the loading dialog is ignored so that the add post still starts.
	 */
	private void gotoAddPage() {
		try {
			showLoadingDialog("发送中");
		}catch (Exception e) {

		}
		new AddPrescriptionThread().start();
	}

	/**
	 * Sends the current drugs and patient data back to the add screen by reusing the launching
	 * intent, then finishes, so editing starts again from there.
	 */
	private void gotoEditPrePage() {

		intent.putExtra("dataJson", JsonUtil.getDrugJson(drugList));
		intent.putExtra("drugJsonStr", JsonUtil.getDrugJson(drugList));
		intent.putExtra("diagnosis", diagnosis);
		intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
		intent.putExtra("fullname", fullname != null ? fullname : "");
		intent.putExtra("mobile", mobile != null ? mobile : "");
		intent.putExtra("sex", sex != null ? sex : "");
		intent.putExtra("age", age != null ? age : "");

		intent.putExtra("drugList", (Serializable) drugList);
		intent.putExtra("drugType", drugType);
		intent.putExtra("processingWay", processingWay);
		intent.putExtra("patientAccountNo", patientAccountNo);
		intent.putExtra("isNew", true);
		intent.putExtra("addCommon", false);
		intent.putExtra("selectDrugFrist", true);

		if(UtilString.isNotBlank(groupType)) {
			intent.putExtra("groupNo",groupNo);
			intent.putExtra("groupType",groupType);
			intent.putExtra("groupName",groupName);
		}
		intent.setClass(this, PrescriptionAddActivity.class);
		intent.putExtra("entryClass",entryClass);
		intent.putExtra("privateClinic",privateClinic);
		intent.putExtra("fromPage",fromPage);
		intent.putExtra("draftId",draftId!=null ? draftId : "");
		startActivity(intent);
		finish();
	}

	/**
	 * Posts the full prescription. For weixin, no patient account and no group info are sent, and
	 * notSendPreNotify is set to "1". The reply goes to message 2, and any exception becomes
	 * message 3.
	 */
	private class AddPrescriptionThread extends Thread{
		@Override
		public void run() {
			try {

				Map<String,String> params=new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);

				if(sendWay!=null && (sendWay.equals("weixin"))) {
					params.put("patientAccountNo", "");
					params.put("notSendPreNotify", "1");
				} else {
					params.put("notSendPreNotify", "");
					params.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");

					if(UtilString.isNotBlank(groupType)) {
						params.put("groupType",groupType);
						params.put("groupNo", groupNo);
						params.put("groupName",groupName);
					}
				}

				params.put("mobile", mobile != null ? mobile : "");
				params.put("fullName", fullname != null ? fullname : "");
				params.put("sex", sex != null ? sex : "");
				params.put("age", age != null ? age : "");
				params.put("ageUnit", ageUnit != null ? ageUnit : "");
				params.put("actualPatientId",actualPatientId!=null ? actualPatientId :"");
				params.put("doctorPrescriptionId", "");
				params.put("hospitalId", "");
				params.put("qty", ""+qty);
				params.put("usage", usage);
				params.put("dosage", dosage);
				params.put("diagnosis", diagnosis);
				params.put("recordContent", recordContent);

				params.put("memo", remark);
				params.put("drugType", drugType);
				params.put("inquiryFee", ""+inquiryFee);

				if(drugType!=null && (drugType.equals("ZY") || drugType.equals("KLJ")))
					params.put("processingWay", ""+processingWay);

				params.put("good", ""+good);
				params.put("zwType", zwType);
				params.put("processingUnit", processingUnit != null ? processingUnit : "");

				// The "--" placeholders are replaced by empty strings before posting. This also
				// changes the fields themselves.
				if(doctorAdvice.equals("--")) doctorAdvice="";
				if("--".equals(prescriptionName)) prescriptionName="";
				if(takeMedicineTime.equals("--")) takeMedicineTime="";
				if(remark.equals("--")) remark="";

				params.put("prescriptionName", prescriptionName!=null ? prescriptionName : "");
				params.put("dataJson", dataJson);
				params.put("takeMedicineTime", takeMedicineTime);
				params.put("doctorAdvice", doctorAdvice);
				params.put("relatedOrderNo",  relatedOrderNo!=null ? relatedOrderNo : "");
				params.put("addByPatient",  addByPatient);
				params.put("discount", discount!=null ? discount : "");
				params.put("fuliao", fuliao != null ? fuliao : "");
				params.put("diabetes", diabetes != null ? diabetes : "");
				params.put("takeway", takeway != null ? takeway : "");
				params.put("processing", processing != null ? processing : "");
				params.put("takeTimesDaily", takeTimesDaily != null ? takeTimesDaily : "");
				params.put("takeQty", takeQty != null ? takeQty : "");
				if(!UtilString.isBlank(toPatientList))
					params.put("toPatientList", toPatientList);
				if(!UtilString.isBlank(notifyMobile))
					params.put("notifyMobile", notifyMobile);
				if(privateClinic!=null) {
					params.put("privateClinic", ""+privateClinic);
				}

				params.put("usageDateRange", usageDateRange != null ? usageDateRange : "");
				params.put("serviceFeeOpt", "v2");

				params.put("draftId", draftId!=null ? draftId : "");
				params.put("contactMobile", contactMobile != null ? contactMobile : "");
				params.put("contactName", contactName != null ? contactName : "");
				params.put("provinceId", provinceId != null ? ""+provinceId : "");
				params.put("cityId", cityId != null ? ""+cityId : "");
				params.put("countyId", countyId != null ? ""+countyId : "");
				params.put("address", address != null ? ""+address : "");

				// Guardian data is read directly from the prescription, not from the guardian
				// fields that onCreate copied.
				params.put("guardianId", pp.getGuardianId());
				params.put("guardianFullname", pp.getGuardianFullname());
				params.put("guardianRelation", pp.getGuardianRelation());

				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.rx-service.example/gateway/addPrescriptionV2.action", params);

				Message msg = handler.obtainMessage(2);
				Bundle data = msg.getData();
				data.putString("resultJsonStr", resultStr);
				handler.sendMessage(msg);

			} catch (Exception  e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				Bundle data = msg.getData();
				data.putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}

	private class checkDrugDiscountThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String,String> params=new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				// Builds a fresh JSON from the current drug list instead of using the cached
				// dataJson. A non-empty reply is passed on as message 101.
				params.put("dataJson", JsonUtil.getDrugJson(drugList));
				params.put("drugType", drugType);
				String resultStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.rx-service.example/gateway/checkDrugDiscount.action", params);
				if(resultStr != null && resultStr.length() > 0){
					Message msg = handler.obtainMessage(101);
					Bundle data = msg.getData();
					data.putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception   e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			Bundle data = msg.getData();
			data.putString("errorMsg", "网络异常,请稍后再试");
			handler.sendMessage(msg);
			super.run();
		}
	}


	/**
	 * Only an "ACK" reply sends message 4, which submits without signing. Any other code, a
	 * missing errorCode, a network failure or bad JSON sends message 5, which opens the signature
	 * screen.
	 */
	private class checkDoctorSignThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String,String> params=new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.rx-service.example/gateway/checkDoctorSign.action", params);
				Log.e("请求返回", resultStr);
				JSONObject jsonObj = new JSONObject(resultStr);
				if(jsonObj.has("errorCode")) {
					String errorCodeStr = jsonObj.getString("errorCode");
					if(errorCodeStr!=null && errorCodeStr.equals("ACK")) {
						handler.sendEmptyMessage(4);
						return;
					}
				}
			} catch (Exception  e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(5);
			super.run();
		}
	}

	/**
	 * The reply to rejecting the audit draft is passed on as message 102, and an empty reply or an
	 * exception becomes the network error message 3.
	 */
	private class RejectAuditDraftThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String,String> params=new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("draftId", draftId);
				String resultStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.rx-service.example/gateway/doctorRejectAuditDraft.action", params);
				if(resultStr != null && resultStr.length() > 0){
					Message msg = handler.obtainMessage(102);
					Bundle data = msg.getData();
					data.putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception   e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			Bundle data = msg.getData();
			data.putString("errorMsg", "网络异常,请稍后再试");
			handler.sendMessage(msg);
			super.run();
		}
	}

	private class CancelAuditDraftThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String,String> params=new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("draftId", draftId);
				// Unlike the reject call, the assistant's cancel also sends selfInfo "1". Its
				// reply becomes message 103.
				params.put("selfInfo","1");
				String resultStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.rx-service.example/gateway/assCancelAuditDraft.action", params);
				if(resultStr != null && resultStr.length() > 0){
					Message msg = handler.obtainMessage(103);
					Bundle data = msg.getData();
					data.putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception   e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			Bundle data = msg.getData();
			data.putString("errorMsg", "网络异常,请稍后再试");
			handler.sendMessage(msg);
			super.run();
		}
	}

	private void delDraftCacheVO() {
		// Deletes the local draft cache row for this doctor, patient key and draft drug type. The
		// key parts must match how the cache was written, so genDraftPatientKey and
		// genDraftDrugType must agree with the writer. Any exception is swallowed, so a failed
		// delete leaves the cached draft in place.
		try {
			finalDb.deleteByWhere(DraftCacheVO.class, "doctorAccountNo='"+doctorAccountNo+"' and patientKey='"+genDraftPatientKey()
					+"' and drugType='"+genDraftDrugType()+"' ");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ZY becomes "ZY_3" when processingWayInt is above 0 and "ZY_0" otherwise, including when it
	 * is null, so ZY with way 6 becomes "ZY_3". All other types are returned unchanged.
	 */
	private String genDraftDrugType() {
		String drugTypeStr = drugType;
		if(drugTypeStr!=null && drugTypeStr.equals("ZY")) {
			if(processingWayInt!=null && processingWayInt.intValue() > 0) {
				drugTypeStr += "_3";
			} else {
				drugTypeStr += "_0";
			}
		}
		return drugTypeStr;
	}

	/**
	 * Uses patientAccountNo at the time of deletion, which the send options may have cleared.
	 * Opening from the index screen, or having a blank account, gives "preonline".
	 */
	private String genDraftPatientKey() {
		if(fromIndex.equals("Y")) {
			return "preonline";
		} else {
			if(UtilString.isNotBlank(patientAccountNo)) {
				return patientAccountNo;
			}
		}
		return "preonline";
	}
}
