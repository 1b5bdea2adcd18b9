/*
 * Shows a prescription passed in through the launching intent for a final check and then drives
 * its submission. onCreate copies the Prescription into fields, fills or hides rows by drug type,
 * clinic mode and which values are blank, and sizes the drug grid. Each server call runs on a
 * worker thread that posts a message code to MyHandler, which hides the loading dialog and runs
 * the next step on the UI thread. Assistants save a draft for audit; other accounts pass a
 * signature check, may pick a recipient, have ZCY discounts rechecked, and then add the
 * prescription. Request fields such as sendWay, patientAccountNo, addByPatient and toPatientList
 * are set on the UI thread before a thread starts, and the thread reads them directly.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.DrugSelectedGridAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientAddress;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.ScreenUtil;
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
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionDraftDetailActivity extends BaseActivity {
    /**
     * Bound to this activity in onCreate; every worker thread posts its result through it, so UI
     * updates and the next step always run on the main thread.
     */
    private PrescriptionDraftDetailActivity.MyHandler handler;
    /**
     * Items of the incoming prescription. The grid adapter shows this same list, and
     * afterCheckDrugDiscount updates the discount fields of its items in place.
     */
    List<Drug> drugList = null;
	private String fullname;
	private String sex;
	private Boolean notifyByApp;
	private String orderNo;
	private String age;
	private String ageUnit;
	private String actualPatientId;
	private String qty;
	private String usage;
	private String dosage;
	private String diagnosis;
	private String remark;
	private String memoToClinic;
	/**
	 * Sent as "good" with every add request; nothing in this class changes it from 0.
	 */
	private int good=0;
	/**
	 * Price string that initSummary and afterPriceLoaded reformat to two decimals;
	 * afterSubmitPrescription replaces it with the server's total.
	 */
	private String totalPrice = "0.0";
	private String prescriptionName;
	private String takeMedicineTime;
	private String doctorAdvice;
	private PatientAddress patientAddress;
	private String mobile;
	private String doctorAccountNo;
	private String patientAccountNo;
	/**
	 * Drug list serialized by JsonUtil.getDrugJson. It is built in onCreate and rebuilt after a
	 * discount change, so the add and draft requests send the updated items.
	 */
	private String dataJson;
	private int drugQty = 0;
	/**
	 * The launching intent, kept for its extras. The APP-patient and pay-by-doctor paths retarget
	 * this same object with setClass, so the original extras go along to the next page.
	 */
	private Intent intent;
	private String unitPrice = "0.0";
	private DrugSelectedGridAdapter drugSelectedAdapter;
	private String inquiryFee;
	/**
	 * Set only by a successful add response. While it is blank, the share actions submit first;
	 * once it is set, gotoSharePage builds the mini-program path from it.
	 */
	private String newPrescriptionId;
	private String relatedOrderNo;
	/**
	 * Recipient mode read by the add thread and afterSubmitPrescription. "weixin" sends no patient
	 * account and sets notSendPreNotify to "1", then shares; "payByDoctor" opens the order page;
	 * any other value ends on the finish page.
	 */
	private String sendWay;
	/**
	 * When true, submitPrescription first lets the doctor choose a recipient in the bottom dialog
	 * instead of submitting directly.
	 */
	private boolean unSelectPatient;
	private String fuliao;
	private String processing;
	private String processingUnit;
	private String takeway;
	private String takeTimesDaily;
	private String takeQty;
	private String discount;
	/**
	 * "3" marks a pay-by-doctor submission for an unbound patient; every other recipient choice
	 * resets it to empty.
	 */
	private String addByPatient = "";
	private String entryClass = "";
	private String entryObjectId = "";
	/**
	 * Set to "true" only by the phone-contact path, and sent only when non-blank, like
	 * notifyMobile below.
	 */
	private String toPatientList = "";
	private String notifyMobile = "";
	private String notSendPreNotify = null;
    private String groupType;
    private String groupName;
    private String groupNo;
	private Prescription pp;
	//处方取药用药日期范围
	private String usageDateRange;
	private String drugType;
	private String processingWay;
	private String contactName;
	private String contactMobile;
	private String province;
	private String city;
	private String county;
	private String address;
	private Long addressId;
	private Long provinceId;
	private Long cityId;
	private Long countyId;
	/**
	 * A value of 1 marks the logged-in account as an assistant. The send button then saves a draft
	 * for audit instead of adding the prescription, and the add-address row is shown.
	 */
	private Integer isAssistant = 0;
	/**
	 * Sent as-is by the add request; nothing in this class assigns it.
	 */
	private String recordContent;

	/**
	 * The expressInfo array from the add response, handed to the finish page as a string, or ""
	 * when it was never set.
	 */
	private JSONArray expressInfoArr = null;
	private DialogMsgOpt forceDialog;
	private String fromPage;
	/**
	 * A value of 2 switches onCreate to purchase-order mode. The intent value is used first; when
	 * it is 0, the stored doctor's value is used.
	 */
	private Integer privateClinic = 0;
	private Doctor doctor;
	@ViewInject(id = R.id.title_tv)
	private TitleTextView pageTitleTV;
	@ViewInject(id = R.id.ll_patient_info)
	private LinearLayout patientInfoLL;
	@ViewInject(id = R.id.ll_patient_address)
	private LinearLayout patientAddressLL;
	private DialogSelect existDialog;
	/**
	 * Sent as-is by the add request; nothing in this class assigns it.
	 */
	private String zwType;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click", id = R.id.tv_address_edit)
	private TextView addressEditTV;
	@ViewInject(click = "click", id = R.id.tv_address_cancel)
	private TextView addressCancelTV;
	@ViewInject(id = R.id.tv_address)
	private TextView addressTV;
	@ViewInject(id = R.id.gv_drugs)
	private GridView drugsGV;
	@ViewInject(id = R.id.tv_patient_info)
	private TextView patientInfoTV;
	@ViewInject(id = R.id.rl_patient_info)
	private RelativeLayout patientInfoRL;
	@ViewInject(id = R.id.rl_qty)
	private RelativeLayout qtyRL;
	@ViewInject(id = R.id.rl_take_medicine_time)
	private RelativeLayout takeTimeRL;
	@ViewInject(id = R.id.rl_doctor_advice)
	private RelativeLayout adviceRL;
	@ViewInject(id = R.id.rl_dosage)
	private RelativeLayout dosageRL;
	@ViewInject(id = R.id.rl_usage)
	private RelativeLayout usageRL;
	@ViewInject(id = R.id.rl_memo)
	private RelativeLayout memoRL;
	@ViewInject(id = R.id.rl_prescription_name)
	private RelativeLayout prescriptionNameRL;
	@ViewInject(id = R.id.ll_line1)
	private LinearLayout line1RL;
	@ViewInject(id = R.id.rl_processing_way)
	private RelativeLayout processingWayRL;
	@ViewInject(click = "click", id = R.id.rl_add_address)
	private RelativeLayout addAddressRL;

	@ViewInject(click = "click", id = R.id.rl_prescription_send)
	private RelativeLayout prescriptionSendRL;

	@ViewInject(click = "click", id = R.id.rl_weixin_send)
	private RelativeLayout weixinSendRL;
	@ViewInject(click = "click", id = R.id.rl_usage_date_range)
	private RelativeLayout usageDateRangeRL;

	@ViewInject(id = R.id.tv_qty)
	private TextView qtyET;
	@ViewInject(id = R.id.tv_take_medicine_time)
	private TextView takeTimeTV;
	@ViewInject(id = R.id.tv_doctor_advice)
	private TextView memoTV;
	@ViewInject(id = R.id.tv_memo)
	private TextView memoToClinicTV;
	@ViewInject(id = R.id.tv_usage_date_range)
	private TextView usageDateRangeTV;
	@ViewInject(id = R.id.tv_prescription_name)
	private TextView prescriptionNameTV;
	@ViewInject(id = R.id.tv_diagnosis)
	private TextView diagnosisTV;
	@ViewInject(id = R.id.tv_totalPrice)
	private TextView totalPriceTV;
	@ViewInject(id = R.id.tv_usage)
	private TextView usageTV;
	@ViewInject(id = R.id.tv_dosage)
	private TextView dosageTV;
	@ViewInject(id = R.id.tv_processing_way)
	private TextView processingWayTV;
	@ViewInject(id = R.id.tv_inquiry_fee)
	private TextView inquiryFeeTV;
	@ViewInject(id = R.id.tv_inquiry_fee_lab)
	private TextView inquiryFeeLabTV;
	@ViewInject(id = R.id.rl_inquiry_fee)
	private RelativeLayout inquiryFeeRL;
	@ViewInject(id = R.id.tv_send)
	private TextView sendTV;
	@ViewInject(id = R.id.tv_prescription_sumary)
	private TextView summaryTV;

	private DialogLoading dialog_load;
	private Context context;
	private SharedPreferences sharedata;
	private IWXAPI weixinAPI;
    private PrescriptionSendByWXSuccessReceiver wxReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {// 程序开始进入该页面时调用
		context=this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescription_draft_detail);
		handler = new PrescriptionDraftDetailActivity.MyHandler(this);
		// The login name is the key for both the stored doctor JSON and the per-account assistant
		// flag read below.
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo=sharedata.getString("loginname", "");
		String docinfo = sharedata.getString("doctor" + doctorAccountNo, "");
		weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",
				true);
		weixinAPI.registerApp("YOUR_WX_APP_ID");

		privateClinic = getIntent().getIntExtra("privateClinic",0);

		//从哪个页面过来的
		fromPage = getIntent().getStringExtra("fromPage");
		if(fromPage==null){
			fromPage = "";
		}

		//不等于空
		if(!docinfo.equals("")){
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(docinfo, Doctor.class);
				// An intent value other than 0 takes priority. Only 0 falls back to the doctor's
				// own setting, which may be null.
				if(privateClinic==0){
					privateClinic = doctor.getPrivateClinic();
				}

				// Normalizing null to 0 means the later unboxing comparisons, such as
				// privateClinic==2, see a number.
				if(privateClinic==null){
					privateClinic = 0;
				}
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


		// The "prescription" extra is required: pp is dereferenced right away, so a launch without
		// it fails here.
		pp = (Prescription)intent.getSerializableExtra("prescription");
		drugList = pp.getItems();
		dataJson = JsonUtil.getDrugJson(drugList);
		if(drugList!=null){
			drugQty = drugList.size();
		}else{
			drugQty = 0;
		}
		unSelectPatient = intent.getBooleanExtra("unSelectPatient", false);
		relatedOrderNo = intent.getStringExtra("relatedOrderNo");
		discount = intent.getStringExtra("discount");
		patientAccountNo = pp.getPatientAccountNo();
		sendWay = intent.getStringExtra("sendWay");



		isAssistant = sharedata.getInt("user_is_assistant_" + doctorAccountNo, 0);
		// Sets the button label. For assistants it reads "submit to the doctor for review".
		// Otherwise the label follows sendWay, and it is replaced by "confirm and send to patient"
		// when a patient account is already known. The share row appears only when arriving from
		// copyPre.
		if(isAssistant!=null && isAssistant==1){
			addAddressRL.setVisibility(View.VISIBLE);
			sendTV.setText("提交给医生审核");
		}else{
			if(sendWay!=null && sendWay.equals("payByDoctor")){
				sendTV.setText("下一步");
			}else{
				sendTV.setText("选择发送方式");
			}
			if (UtilString.isNotBlank(patientAccountNo)) {
				sendTV.setText("确认并发送给患者");
				if(fromPage!=null && fromPage.equals("copyPre")){
					weixinSendRL.setVisibility(View.VISIBLE);
				}
			}
		}






		fullname = pp.getFullname();
		mobile = pp.getMobile();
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
		// A missing memo becomes the placeholder "--" and its row is hidden. AddPrescriptionThread
		// turns "--" back into "" before sending; the draft request sends the placeholder as it
		// is.
		if(UtilString.isEmpty(remark) ){
			remark = "--";
			memoRL.setVisibility(View.GONE);
		}

		if(UtilString.isNotBlank(usageDateRange)){
			usageDateRangeRL.setVisibility(View.VISIBLE);
			usageDateRangeTV.setText(usageDateRange);
		}

		prescriptionName = pp.getPrescriptionName();
		drugType = pp.getDrugType();
		// Concatenation turns the value into a string, so a null processing way becomes "null" and
		// matches none of the codes below.
		processingWay = pp.getProcessingWay()+"";
		takeMedicineTime = pp.getTakeMedicineTime();
		doctorAdvice = pp.getDoctorAdvice();
		fuliao = pp.getFuliao();
		if(UtilString.isBlank(takeMedicineTime)){
			takeMedicineTime = "--";
			takeTimeRL.setVisibility(View.GONE);
		}
		if(UtilString.isBlank(doctorAdvice)){
			doctorAdvice = "--";
			adviceRL.setVisibility(View.GONE);
		}
		// KLJ always gets the granule label. For other types, codes 0, 1, 2, 3, 6 and 7 map to
		// decoction, water pill, powder, paste, large honey pill and small honey pill. Any other
		// code leaves the label empty.
		String pwStr = "";
		if(drugType.equals("KLJ")){
			pwStr = "中药颗粒剂";
		}else{
			if(processingWay.equals("0")){
				pwStr = "汤剂";
			}else if(processingWay.equals("1")){
				pwStr = "水丸";
			}else if(processingWay.equals("2")){
				pwStr = "散剂";
			}else if(processingWay.equals("3")){
				pwStr = "膏方";
			} else if(processingWay.equals("6")){
				pwStr = "大蜜丸";
			} else if(processingWay.equals("7")){
				pwStr = "小蜜丸";
			}
		}

		drugQty = drugList!=null ? drugList.size() : 0;
		qty = ""+pp.getQty();
		inquiryFee = pp.getInquiryFee()+"";
		if(UtilString.isNotBlank(inquiryFee)){
			inquiryFeeTV.setText(inquiryFee+"元");
		}

		// initSummary needs drugType, drugQty, unitPrice and totalPrice, so it runs only after all
		// of them have been copied from pp.
		initSummary();




		initGridView();
		// Example: sex "男" and age "35" give the name followed by " 男 35岁". An empty sex or age is
		// left out together with its leading space.
		String content = fullname;
		if (!TextUtils.isEmpty(sex)) {
			content += " " + sex;
		}
		if (!TextUtils.isEmpty(age)) {
			content += " " + age + "岁";
		}


		patientInfoTV.setText(content);
		diagnosisTV.setText(diagnosis);
		qtyET.setText(qty + "剂");
		takeTimeTV.setText(takeMedicineTime==null?"":takeMedicineTime);

		// 超过15个字时截断显示
		String adviceStr = doctorAdvice;
		if(adviceStr!=null && adviceStr.length()>15){
			adviceStr = adviceStr.substring(0,15)+"...";
		}
		memoTV.setText(adviceStr==null?"":adviceStr);
		String remarkStr = remark;
		if(remarkStr!=null && remarkStr.length()>15){
			remarkStr = remarkStr.substring(0,15)+"...";
		}
		memoToClinicTV.setText(remarkStr==null?"":remarkStr);
		processingWayTV.setText(pwStr);
		// With takeway T, usage U and dosage D the row reads "T U，D". Without a takeway it reads
		// "U，D".
		String usageDosage = usage + "，" + dosage;
		if(UtilString.isNotBlank(takeway)){
			usageDosage = takeway+" "+usageDosage;
		}

		usageTV.setText(usageDosage);

		if(UtilString.isEmpty(prescriptionName)){
			prescriptionNameTV.setText("--");
			prescriptionNameRL.setVisibility(View.GONE);
		}else {
			prescriptionNameTV.setText(prescriptionName);
		}

		// Registered here and unregistered in onDestroy. When the share-success action arrives,
		// the page moves on to the finish page.
		IntentFilter filter = new IntentFilter();
		filter.addAction("prescription_send_to_wx_success");
		wxReceiver = new PrescriptionSendByWXSuccessReceiver();
		registerReceiver(wxReceiver, filter);

		// Hidden by default; only the ZY decoction case below shows it again.
		dosageRL.setVisibility(View.GONE);


		// For ZY, processing "1" recommends pharmacy decoction, "0" recommends self-decoction, and
		// anything else, including null, means either. A non-blank processingUnit is appended
		// after a comma.
		if (drugType.equals("ZY")) {
			if(processingWay.equals("0")){
				dosageRL.setVisibility(View.VISIBLE);
			}
			String processingDesc = "皆可";
			if(processing!=null){
				if(processing.equals("1")){
					processingDesc = "推荐代煎";
				}else if(processing.equals("0")){
					processingDesc = "推荐自煎";
				}
			}
			if(UtilString.isNotBlank(processingUnit)){
				processingDesc +=","+processingUnit;
			}
			dosageTV.setText(processingDesc);
		}else if(drugType.equals("KLJ")){
		}else {
			usage = "";
			dosage = "";
			qty = "1";
			processingWayRL.setVisibility(View.GONE);
			usageRL.setVisibility(View.GONE);
			qtyRL.setVisibility(View.GONE);
		}





		// Only the parenthesized part of the label is colored. ZCY says the fee is not counted in
		// the drug price; every other type says it is.
		if(drugType.equals("ZCY")){
			String inquiryText = "诊金(不计入药费)";
			String inquiryLab = "(不计入药费)";
			initInquiryFeeLabText(inquiryText,inquiryLab);
		}else{
			String inquiryText = "诊金(计入药费)";
			String inquiryLab = "(计入药费)";
			initInquiryFeeLabText(inquiryText,inquiryLab);
		}

		// The fee row appears only for ZCY with a positive fee. A null fee is checked first, so it
		// never unboxes.
		if(drugType.equals("ZCY") && pp.getInquiryFee()!=null && pp.getInquiryFee()>0){
			inquiryFeeRL.setVisibility(View.VISIBLE);
		}else{
			inquiryFeeRL.setVisibility(View.GONE);
		}





		// Purchase mode hides the patient block and all usage rows, and retitles the page
		// "purchase order".
		if(privateClinic!=null && privateClinic==2){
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


		// Registers the views to resize before displayBigFont(true) is applied.
		initBigFontViews();
		displayBigFont(true);
	}

	/**
	 * Builds the adapter over drugList with this handler, then gives the grid an explicit height.
	 * ZY and KLJ use two columns and other types use one. The height adds up the first item of
	 * each row. Example: 5 ZY drugs give i = 0, 2 and 4, so three rows are measured, plus 10dp.
	 */
	private void initGridView() {
		drugSelectedAdapter = new DrugSelectedGridAdapter(this, drugList,drugType, true,true,0,handler);
		drugsGV.setAdapter(drugSelectedAdapter);
		int numColumns = 1;
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			numColumns = 2;
		}
		drugsGV.setNumColumns(numColumns);
		int totalHeight = 0;
		for (int i = 0; i < drugSelectedAdapter.getCount(); i += numColumns) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
				if (listItem != null) {
					// measure(0, 0) passes UNSPECIFIED for both sides, so each item reports its
					// natural height.
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
			} else {
				// Below KitKat no item is measured; each row adds a fixed 50 for two-column types
				// or 425 otherwise. Example: 3 rows of ZY give 150 before the 10dp is added.
				if (drugType.equals("ZY") || drugType.equals("KLJ")) {
					totalHeight += 50;
				} else {
					totalHeight += 425;
				}
				continue;
			}
		}
		ViewGroup.LayoutParams layoutParams = drugsGV.getLayoutParams();
		layoutParams.height = totalHeight
				+ ScreenUtil.dip2px(context, 10);

		// The cast needs the grid's layout params to be margin params. The margins are raw pixel
		// values, not dp.
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
		marginLayoutParams.setMargins(10, 10, 10, 5);
		drugsGV.setLayoutParams(layoutParams);
	}


	/**
	 * Colors only the part of fullTxt that matches lab. Example: "诊金(计入药费)" contains "(计入药费)" at
	 * index 2, so characters 2 through 7 are colored. When lab is not found, the text is set
	 * without color.
	 */
	private void initInquiryFeeLabText(String fullTxt,String lab){
		SpannableString spannableString = new SpannableString(fullTxt);
		int start = fullTxt.indexOf(lab);
		if(start>=0){
			int end = start+lab.length();
			spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ED6A10")),
					start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		inquiryFeeLabTV.setText(spannableString);
	}

	/**
	 * Clearing first keeps repeated calls from adding duplicate entries. Each entry pairs a view
	 * id with the float and int that are passed to genViewVO.
	 */
	private void initBigFontViews(){
		viewVOList.clear();
		genViewVO(R.id.tv_lab_patient_info,18f,14);
		genViewVO(R.id.tv_patient_info,18f,14);
		genViewVO(R.id.tv_lab_diagnosis,18f,14);
		genViewVO(R.id.tv_diagnosis,18f,14);
		genViewVO(R.id.tv_name,16f,14);
		genViewVO(R.id.tv_prescription_sumary,15f,13);
		genViewVO(R.id.tv_lab_processing_way,18f,14);
		genViewVO(R.id.tv_processing_way,18f,14);
		genViewVO(R.id.tv_lab_qty,18f,14);
		genViewVO(R.id.tv_qty,18f,14);
		genViewVO(R.id.tv_lab_usage,18f,14);
		genViewVO(R.id.tv_usage,18f,14);
		genViewVO(R.id.tv_lab_dosage,18f,14);
		genViewVO(R.id.tv_dosage,18f,14);
		genViewVO(R.id.tv_lab_take_medicine_time,18f,14);
		genViewVO(R.id.tv_take_medicine_time,18f,15);
		genViewVO(R.id.tv_doctor_advice_tip,18f,14);
		genViewVO(R.id.tv_doctor_advice,18f,14);
		genViewVO(R.id.tv_memo_tip,18f,14);
		genViewVO(R.id.tv_memo,18f,14);
		genViewVO(R.id.tv_lab_prescription_name,18f,14);
		genViewVO(R.id.tv_prescription_name,18f,14);
		genViewVO(R.id.tv_lab_totalPrice,18f,14);
		genViewVO(R.id.tv_totalPrice,18f,14);
	}


	/**
	 * Called for message 30. errorCode and errorMsg are both required; if either is missing, the
	 * JSONException is logged and no dialog appears. The dialog shows errorMsg whatever the code,
	 * and only an ACK, after confirming, leads to the finish page.
	 */
	private void afterSaveDraft(String resultJsonStr){
		try{
			Log.e("afterSaveDraft===",resultJsonStr);
			JSONObject temp = new JSONObject(resultJsonStr);
			String errorCode = temp.getString("errorCode");
			String errorMsg = temp.getString("errorMsg");
			forceDialog = new DialogMsgOpt(context,errorMsg,"确定",new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int id = view.getId();
					if(id == R.id.rl_confirm_btn){
						forceDialog.dismiss();
						if("ACK".equals(errorCode)){
							gotoFinishPage();
						}
					}
				}
			});
			forceDialog.show();
		}catch(JSONException e){
			e.printStackTrace();
		}
	}





	/**
	 * Called for message 2. An empty body or a body without errorCode returns silently. A non-ACK
	 * code shows the server's "message" field, while afterSaveDraft reads "errorMsg" instead.
	 */
	private void afterSubmitPrescription(String resultJsonStr) {
		hideLoadingDialog();
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}
		JSONObject temp;
		try {
			temp = new JSONObject(resultJsonStr);
			if (!temp.has("errorCode")) {
				return;
			}
			if (!"ACK".equals(temp.getString("errorCode"))) {
				String errorMsg = temp.getString("message");
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
				return;
			}
			// notifyByApp, totalPrice, createdOn and expressInfo are read with throwing getters.
			// If any is missing, the JSONException is logged and the page stays where it is.
			// patientPrescriptionId and orderNo are optional.
			notifyByApp = temp.getBoolean("notifyByApp");
			totalPrice = temp.getString("totalPrice");
			String createdOn = temp.getString("createdOn");
			if (temp.has("patientPrescriptionId")) {
				newPrescriptionId = temp.getString("patientPrescriptionId");

			}
			if(temp.has("orderNo")){
				orderNo = temp.getString("orderNo");
			}
			pp.setCreatedOn(createdOn);
			expressInfoArr = temp.getJSONArray("expressInfo");

			if (notifyByApp != null) {
				notifyByApp = notifyByApp.booleanValue();
			}

			if ("weixin".equals(sendWay)) {
				gotoSharePage();
			} else if("payByDoctor".equals(sendWay)){
				// Request code 21 has no branch in onActivityResult, so returning from the order
				// page does nothing here.
				intent.setClass(this,
						PrescriptionOrderDetailActivity.class);
				intent.putExtra("prescriptionId", newPrescriptionId);
				intent.putExtra("orderNo", orderNo);
				intent.putExtra("privateClinic", privateClinic);
				intent.putExtra("fromPage", "");
				startActivityForResult(intent, 21);
			}else {
				gotoFinishPage();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * RESULT_OK is set before finish so the calling page sees success. Group extras are added only
	 * when groupType is non-blank, and null entry values are sent as "".
	 */
	private void gotoFinishPage(){
		Intent intent = new Intent(this,PrescriptionFinishedActivity.class);
		intent.putExtra("unSelectPatient", unSelectPatient);
		if(pp!=null){
			intent.putExtra("latestPrescription", pp);
		}

		intent.putExtra("expressInfo",expressInfoArr!=null?expressInfoArr.toString():"");
		intent.putExtra("entryClass", entryClass!=null?entryClass:"");
		intent.putExtra("entryObjectId", entryObjectId!=null?entryObjectId:"");

		if(UtilString.isNotBlank(groupType)){
			intent.putExtra("groupNo", groupNo);
			intent.putExtra("groupType", groupType);
			intent.putExtra("groupName", groupName);
		}

		setResult(RESULT_OK);
		startActivity(intent);
		finish();
	}

	/**
	 * Runs only for message 1. A price that does not parse, including "" from a null, keeps its
	 * old text and still shows as "合计：…元".
	 */
	private void afterPriceLoaded(){
		if(totalPrice==null){
			totalPrice = "";
		}
		try{
			totalPrice = "" + NumberUtils.numberFormat(Double.parseDouble(totalPrice),2);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}

		String totalPriceStr = "合计："+totalPrice+"元";
		totalPriceTV.setText(totalPriceStr);
		initSummary();
	}

	/**
	 * Builds the summary line. Example: 12 ZY drugs with unitPrice "8.5" give "（共计12味药，每剂"
	 * followed by the formatted price and "元）". Other non-KLJ types show only "（共计12种药）". A null
	 * price becomes "0.0", and a string that does not parse is shown unchanged.
	 */
	private void initSummary(){

		if(unitPrice==null){
			unitPrice = "0.0";
		}

		try{
			unitPrice = "" + NumberUtils.numberFormat(Double.parseDouble(unitPrice),2);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}

		String sumStr  = "（共计"+drugQty+"种药）";
		if (drugType.equals("ZY")) {
			sumStr = "（共计"+drugQty+"味药，每剂"+unitPrice+"元）";
		}else if(drugType.equals("KLJ")){
			sumStr = "（共计"+drugQty+"味药，每剂"+unitPrice+"元）";
		}
		summaryTV.setText(sumStr);




		if(totalPrice==null){
			totalPrice = "0.0";
		}

		try{
			totalPrice = "" + NumberUtils.numberFormat(Double.parseDouble(totalPrice),2);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}

		totalPriceTV.setText(""+totalPrice+"元");
	}







	/**
	 * Assistants skip the signature check and save a draft, which posts 30. Others check the
	 * signature first, which posts 4 or 5.
	 */
	private void startSend(){

		if(isAssistant!=null && isAssistant==1){
			new SavePrescriptionDraftThread().start();
		}else{
			new checkDoctorSignThread().start();
		}


	}







	public void click(View v) {
		switch (v.getId()){
			case R.id.toback:
				finish();
				break;
			case R.id.tv_address_edit:
				editAddress();
				break;
			case R.id.tv_address_cancel:
				cancelAddress();
				break;
			case R.id.rl_prescription_send:
				startSend();
				break;
			case R.id.rl_weixin_send:
				sharePreByWeixin();
				break;
			case R.id.rl_add_address:
				gotoAddress();
				break;
		}
	}


	/**
	 * Does nothing until an address has been picked. The edited address comes back under request
	 * code 10, the same as a newly picked one.
	 */
	private void editAddress(){
		if(patientAddress!=null){
			Intent intent = new Intent();
			intent.setClass(context,AddressNewActivity.class);
			intent.putExtra("editAddress", patientAddress);
			startActivityForResult(intent, 10);
		}
	}


	/**
	 * Nulling these fields makes the draft request send "" for each address value. INVISIBLE hides
	 * the block but keeps its space in the layout.
	 */
	private void cancelAddress(){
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
		patientAddressLL.setVisibility(View.INVISIBLE);
	}

	/**
	 * Joins contact name, mobile, province, city, county and address, in that order, with single
	 * spaces.
	 */
	private void showAddress() {
		String addressStr = contactName +" "+contactMobile+" "+province+" "+city+" "+county+" "+address;
		addressTV.setText(addressStr);
		patientAddressLL.setVisibility(View.VISIBLE);
	}

	private void gotoAddress(){
		Intent intent = new Intent();
		intent.setClass(context,AddressListActivity.class);
		startActivityForResult(intent, 10);
	}

	/**
	 * Before the first successful add there is nothing to share yet. It submits with sendWay
	 * "weixin", and afterSubmitPrescription then calls gotoSharePage.
	 */
	private void sharePreByWeixin(){
		if(UtilString.isBlank(newPrescriptionId)){
			sendWay = "weixin";
			addByPatient = "";
			toPatientList = "";
			gotoCheckDrugDiscount();
		}else{
			gotoSharePage();
		}
	}

	/**
	 * 跳到医生签名页面
	 */
	private void gotoSign() {
		Intent intent = new Intent();
		intent.setClass(context, SignatureActivity.class);
		intent.putExtra("fromActivity", "prescription");
		startActivityForResult(intent, 5);
	}

	/**
	 * Only RESULT_OK is handled: 5 is the signature, 10 the address, 11 the recipient choice, 20
	 * the app patient and 56 the phone contact.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(resultCode == Activity.RESULT_OK){
			if(requestCode==5){
				// The signature page must return doctorSignPic. If it is empty, submission stops
				// with a toast.
				String docPic = data.getStringExtra("doctorSignPic");
				if(!TextUtils.isEmpty(docPic)){
					submitPrescription();
				}else{
					Toast.makeText(this, "签名失败，处方不能提交", Toast.LENGTH_SHORT).show();
				}
			}else if(requestCode==10){
				if(data!=null){
					patientAddress = (PatientAddress)data.getSerializableExtra("patientAddress");
					if(patientAddress!=null){
						Log.e("address===",patientAddress.getAddress());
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
						showAddress();
					}
				}
			}else if(requestCode==11){//微信 APP 手机通讯录 代客支付
				if(data!=null){
					String content = data.getStringExtra("content");
					if(!TextUtils.isEmpty(content)){
						if(content.equals("微信患者")){
							if(UtilString.isBlank(newPrescriptionId)){
								// Clearing the account means the add request goes out without a
								// patient; the prescription is shared afterwards instead.
								patientAccountNo = "";
								sendWay = "weixin";
								addByPatient = "";
								toPatientList = "";
								gotoCheckDrugDiscount();
							}else{
								gotoSharePage();
							}
						}else if(content.equals("APP患者")){
							sendWay = "app";
							addByPatient = "";
							toPatientList = "";
							// Reuses the launch intent, so its extras are sent to the patient list
							// together with pickPatient=1.
							intent.setClass(this,
									PatientListV2Activity.class);
							intent.putExtra("pickPatient", 1);
							startActivityForResult(intent, 20);
						}else if(content.equals("代客支付")){
							sendWay = "payByDoctor";
							patientAccountNo = "";
							addByPatient = "3";//非绑定患者,代客支付
							toPatientList = "";
							gotoCheckDrugDiscount();
						}else if(content.equals("手机患者")){
							addByPatient = "";
							boolean hasContactsPermission = true;

							// The runtime permission is only checked on API 23 and above; on older
							// versions it is treated as granted.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								if (ActivityCompat.checkSelfPermission(this,
										Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
									hasContactsPermission = false;
								}
							}

							// Without the permission this branch only requests it. The contact
							// picker opens only when the permission is already held.
							if (!hasContactsPermission) {
								requestContactPermission();
							}

							if (hasContactsPermission) {
								Intent contactIntent = new Intent(this, InviteContactActivity.class);
								contactIntent.putExtra("opt", "invitePreacription");
								contactIntent.putExtra("inviteType", "prescription");
								startActivityForResult(contactIntent, 56);
							}
						}
					}
				}
			}else if(requestCode==20){
				// The picked patient's account becomes the recipient, followed by the same
				// discount check as the other paths.
				Patient patient = (Patient) data.getSerializableExtra("patient");
				if (patient != null) {
					patientAccountNo = patient.getAccountNo();
					gotoCheckDrugDiscount();
				}else{
					Toast.makeText(context, "请选择患者", Toast.LENGTH_SHORT).show();
				}
			}else if(requestCode==56){
				// The contact path sends no account and no sendWay. The patient is reached through
				// notifyMobile, and toPatientList is "true" only when the contact has a mobile
				// number.
				Patient contactPatient = (Patient) data.getSerializableExtra("contactPatient");
				if (contactPatient != null) {
					sendWay="";
					patientAccountNo = "";
					addByPatient = "";
					mobile = contactPatient.getMobile();
					notifyMobile = mobile;
					if(UtilString.isBlank(mobile)){
						toPatientList = "";
						Toast.makeText(context, "请选择手机联系人", Toast.LENGTH_SHORT).show();
					}else{
						toPatientList = "true";
						gotoCheckDrugDiscount();
					}
				}else{
					Toast.makeText(context, "请选择患者", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Shares the new prescription as a mini-program card in a chat. The path carries preId and
	 * orderNo, and the cover comes from a raw resource. Any exception is only logged, so a failed
	 * share gives the user no feedback.
	 */
	private void gotoSharePage(){
		try{
			Log.e("分享","===1");
			WXMiniProgramObject miniProgram = new WXMiniProgramObject();
			miniProgram.webpageUrl = "https://m.clinic.example/p/"+newPrescriptionId;
			miniProgram.userName = "YOUR_MINI_PROGRAM_ID"; // 小程序原始id
			miniProgram.path = "pages/prescription/prescriptionDetail/prescriptionDetail?preId="+newPrescriptionId+"&orderNo="+orderNo;            //小程序页面路径
			WXMediaMessage msg = new WXMediaMessage(miniProgram);
			msg.title = "分享给您一份用药建议";                    // 小程序消息title
			msg.description = "";               // 小程序消息desc
			Resources res = context.getResources();
			// The raw stream is decoded into a BitmapDrawable, and its bitmap is converted to
			// thumbnail bytes with bmpToByteArray.
			InputStream weixinShareIcon = res.openRawResource(R.raw.weixin_share_chufang);
			BitmapDrawable bmpDraw = new BitmapDrawable(context.getResources(), weixinShareIcon);
			Bitmap tempBmp = bmpDraw.getBitmap();
			msg.thumbData = UtilString.bmpToByteArray(tempBmp, true);  // 小程序消息封面图片




			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;  // WXSceneSession（会话）
			weixinAPI.sendReq(req);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Example: "webpage" gives "webpage" followed by the current milliseconds; a null type gives
	 * just the milliseconds.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}




	/**
	 * Reached after the signature check passes (message 4) or a signature is returned. A leftover
	 * "weixin" is cleared here so a direct submit sends the patient account and notification.
	 */
	private void submitPrescription(){
		if(unSelectPatient){
			showSendOption();
		}else{
			if(sendWay!=null && sendWay.equals("weixin")){
				sendWay = "";
			}
			gotoCheckDrugDiscount();
		}
	}

	/**
	 * The selection comes back as request code 11 and is handled by label in onActivityResult.
	 */
	private void showSendOption(){
		Intent intent = new Intent();
		intent.putExtra("title", "发送给");
		intent.putExtra("options", genSelectOptions());
		intent.setClass(context,BottomSelectDialogActivity.class);
		startActivityForResult(intent, 11);
	}

	/**
	 * Assistant status is read again from preferences. Assistants get two options, "APP患者" and
	 * "代客支付". All other accounts get four, in the order APP, WeChat, phone and pay-by-doctor.
	 */
	private ArrayList<OptionVO> genSelectOptions() {
		ArrayList<OptionVO> options = new ArrayList<>();
		options.add(new OptionVO("APP患者", "app"));
		Integer isAssistant = sharedata.getInt("user_is_assistant_" + doctorAccountNo, 0);
		if(isAssistant==null || isAssistant!=1){
			options.add(new OptionVO("微信患者", "weixin"));
			options.add(new OptionVO("手机患者", "contact"));
		}
		options.add(new OptionVO("代客支付", "payByDoctor"));
		return options;
	}

	/**
	 * Nulling the receiver prevents a second unregister. Exceptions are swallowed so that
	 * super.onDestroy always runs.
	 */
	@Override
	protected void onDestroy() {
		try{
			if(dialog_load!=null){
				dialog_load.dismiss();
			}
			if(wxReceiver!=null){
				unregisterReceiver(wxReceiver);
				wxReceiver = null;
			}
		}catch(Exception e){
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}



	/**
	 * Only ZCY prescriptions recheck discounts before sending; all other types go straight to the
	 * add request.
	 */
	private void gotoCheckDrugDiscount(){
		if(drugType.equals("ZCY")){
			try{
				showLoadingDialog("提交中");
			}catch(Exception e){
				e.printStackTrace();
			}
			new checkDrugDiscountThread().start();
		}else{
			gotoAddPage();
		}
	}

	/**
	 * Called for message 101. It applies only when errorCode is ACK and changedIds is non-empty.
	 * Example: changedIds ["12"] and a drugs entry with drugId 12 copy discountQty, discounted and
	 * discountRate onto drug 12, and its name is listed in the dialog. Any other outcome,
	 * including bad JSON, submits directly.
	 */
	private void afterCheckDrugDiscount(String resultJsonStr){
		try{
			JSONObject temp = new JSONObject(resultJsonStr);
			String errorCode = temp.getString("errorCode");
			if(errorCode.equals("ACK")){
				JSONArray drugsArr = temp.getJSONArray("drugs");
				JSONArray changedIdsArr = temp.getJSONArray("changedIds");
				if(changedIdsArr!=null && changedIdsArr.length()>0){
					// Used only as a set of changed drug ids.
					Map<String,String> dMap = new HashMap();
					for(int n=0;n<changedIdsArr.length();n++){
						String did = changedIdsArr.getString(n);
						dMap.put(did,did);
					}
					Map<String,JSONObject> drugInfoMap = new HashMap<>();
					for(int i=0;i<drugsArr.length();i++){
						JSONObject dvo = drugsArr.getJSONObject(i);
						String did = dvo.getString("drugId");
						drugInfoMap.put(did,dvo);
					}

					String infoStr = "";
					for(Drug dvo:drugList){
						// Ids are compared as strings, because the server sends them as strings.
						String did = ""+dvo.getDrugId();
						if(dMap.containsKey(did)){
							infoStr += dvo.getDrugName()+"\n";
							JSONObject odvo = drugInfoMap.get(""+dvo.getDrugId());
							if(odvo!=null){
								dvo.setDiscountQty(odvo.getInt("discountQty"));
								dvo.setDiscounted(odvo.getInt("discounted"));
								dvo.setDiscountRate(odvo.getDouble("discountRate"));
							}
						}
					}
					// The JSON is rebuilt so the add request carries the new discount values.
					dataJson = JsonUtil.getDrugJson(drugList);
					drugSelectedAdapter.notifyDataSetChanged();
					infoStr += "\n是否继续提交处方？";
					// "继续" continues to the add request. "取消" only closes the dialog, and the user
					// can press send again.
					existDialog = new DialogSelect(context, infoStr,"以下药品优惠发生变化","继续","取消",new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int id = view.getId();
							if(id == R.id.rl_cancel){
								existDialog.dismiss();
							}else if(id == R.id.rl_confirm){
								existDialog.dismiss();
								gotoAddPage();
							}
						}
					});
					existDialog.show();
					return;
				}
			}
		}catch (JSONException e){

		}
		gotoAddPage();
	}

	/**
	 * The loading dialog stays up until MyHandler receives the add thread's message 2 or 3.
	 */
	private void gotoAddPage(){
		try{
			showLoadingDialog("发送中");
		}catch(Exception e){
		}
		new AddPrescriptionThread().start();
	}

	/**
	 * Only posts code 101 when the server returned a non-empty body. On an empty reply or an
	 * exception code 3 is posted with a network error text, which closes the "提交中" loading
	 * dialog shown by gotoCheckDrugDiscount, and submission does not continue.
	 */
	private class checkDrugDiscountThread extends Thread{

		@Override
		public void run() {
			Map<String, String> nameValuePairs;
			try {
				nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("doctorAccountNo", doctorAccountNo);
				// Serializes drugList at run time rather than reusing dataJson.
				nameValuePairs.put("dataJson", JsonUtil.getDrugJson(drugList));
				nameValuePairs.put("drugType", drugType);

				WebRequestUtils wru = WebRequestUtils
						.getInstance(getApplicationContext());
				String result = wru
						.synPost("https://m.clinic.example/gateway/checkDrugDiscount.action",
								nameValuePairs);
				if(result!=null && result.length()>0){
					Message msg = handler.obtainMessage(101);
					Bundle data = msg.getData();
					data.putString("resultJsonStr", result);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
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
	 * Saves the prescription as a draft for the doctor's audit and posts 30 with the body. Any
	 * exception posts 3 with a network error text.
	 */
	private class SavePrescriptionDraftThread extends Thread {
		public void run(){
			Map<String, String> nameValuePairs;
			try {
				nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("fromAccountNo", doctorAccountNo);
				nameValuePairs.put("fromAccountType", "doctor");
				nameValuePairs.put("doctorAccountNo", doctorAccountNo);
				nameValuePairs.put("patientAccountNo", patientAccountNo!=null?patientAccountNo:"");

				nameValuePairs.put("mobile", mobile!=null ? mobile : "");
				nameValuePairs.put("fullName", fullname!=null ? fullname : "");
				nameValuePairs.put("sex", sex!=null ? sex : "");
				nameValuePairs.put("age", age!=null ? age : "");
				nameValuePairs.put("ageUnit", ageUnit!=null ? ageUnit : "");
				nameValuePairs.put("actualPatientId", actualPatientId!=null ? actualPatientId : "");
				nameValuePairs.put("doctorPrescriptionId", "");
				nameValuePairs.put("hospitalId", "");
				nameValuePairs.put("qty", "" + qty);
				nameValuePairs.put("usage", usage);
				nameValuePairs.put("dosage", dosage);
				nameValuePairs.put("diagnosis", diagnosis);
				nameValuePairs.put("memo", remark);
				nameValuePairs.put("drugType", drugType);
				nameValuePairs.put("inquiryFee", "" + inquiryFee);

				// processingWay is sent only for ZY, in both this request and the add request.
				if (drugType!=null && drugType.equals("ZY")) {
					nameValuePairs.put("processingWay", "" + processingWay);
				}
				nameValuePairs.put("processingUnit", processingUnit!=null?processingUnit:"");
				nameValuePairs.put("dataJson", dataJson);
				nameValuePairs.put("takeMedicineTime", takeMedicineTime);
				nameValuePairs.put("doctorAdvice", doctorAdvice);
				nameValuePairs.put("relatedOrderNo", relatedOrderNo!=null?relatedOrderNo:"");
				nameValuePairs.put("discount", discount!=null?discount:"");
				nameValuePairs.put("fuliao", fuliao!=null?fuliao:"");
				nameValuePairs.put("takeway", takeway!=null?takeway:"");
				nameValuePairs.put("processing", processing!=null?processing:"");
				nameValuePairs.put("takeTimesDaily", takeTimesDaily!=null?takeTimesDaily:"");
				nameValuePairs.put("takeQty", takeQty!=null?takeQty:"");
				nameValuePairs.put("usageDateRange", usageDateRange!=null?usageDateRange:"");
				nameValuePairs.put("contactMobile", contactMobile!=null?contactMobile:"");
				nameValuePairs.put("contactName", contactName!=null?contactName:"");
				nameValuePairs.put("address", address!=null?address:"");
				nameValuePairs.put("addressId", addressId!=null?""+String.valueOf(addressId):"");
				nameValuePairs.put("provinceId", provinceId!=null?""+String.valueOf(provinceId):"");
				nameValuePairs.put("cityId", cityId!=null?""+String.valueOf(cityId):"");
				nameValuePairs.put("countyId", countyId!=null?""+String.valueOf(countyId):"");
				if(UtilString.isNotBlank(groupType)){
					nameValuePairs.put("groupType", groupType);
					nameValuePairs.put("groupNo", groupNo);
					nameValuePairs.put("groupName", groupName);
				}
				if(privateClinic!=null){
					nameValuePairs.put("privateClinic", ""+String.valueOf(privateClinic));
				}

				//草稿

				nameValuePairs.put("draftStatus", "audit");

				WebRequestUtils wru = WebRequestUtils
						.getInstance(getApplicationContext());
				String result = wru
						.synPost("https://m.clinic.example/gateway/savePrescriptionDraft.action",
								nameValuePairs);

				Log.e("请求返回",result);
				Message msg = handler.obtainMessage(30);
				Bundle data = msg.getData();
				data.putString("resultJsonStr", result);
				handler.sendMessage(msg);
			} catch (Exception e) {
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
	 * Posts 2 with the response body. Any exception during building or sending posts 3 instead.
	 */
	private class AddPrescriptionThread extends Thread{
		@Override
		public void run() {
			Map<String, String> nameValuePairs;
			try {
				nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("doctorAccountNo", doctorAccountNo);
				// In the WeChat case the patient account is blank, notSendPreNotify is "1", and
				// group fields are left out. In every other case the account and any group are
				// sent.
				if(sendWay!=null && sendWay.equals("weixin")){
					nameValuePairs.put("patientAccountNo","");
					nameValuePairs.put("notSendPreNotify", "1");
				}else{
					nameValuePairs.put("notSendPreNotify","");
					nameValuePairs.put("patientAccountNo", patientAccountNo!=null?patientAccountNo:"");
					if(UtilString.isNotBlank(groupType)){
						nameValuePairs.put("groupType", groupType);
						nameValuePairs.put("groupNo", groupNo);
						nameValuePairs.put("groupName", groupName);
					}
				}
				nameValuePairs.put("mobile", mobile!=null ? mobile : "");
				nameValuePairs.put("fullName", fullname!=null ? fullname : "");
				nameValuePairs.put("sex", sex!=null ? sex : "");
				nameValuePairs.put("age", age!=null ? age : "");
				nameValuePairs.put("ageUnit", ageUnit!=null ? ageUnit : "");
				nameValuePairs.put("actualPatientId", actualPatientId!=null ? actualPatientId : "");
				nameValuePairs.put("doctorPrescriptionId", "");
				nameValuePairs.put("hospitalId", "");

				nameValuePairs.put("qty", "" + qty);
				nameValuePairs.put("usage", usage);
				nameValuePairs.put("dosage", dosage);
				nameValuePairs.put("diagnosis", diagnosis);
				nameValuePairs.put("recordContent", recordContent);
				nameValuePairs.put("memo", remark);
				nameValuePairs.put("drugType", drugType);

				nameValuePairs.put("inquiryFee", "" + inquiryFee);


				if (drugType!=null && drugType.equals("ZY")) {
					nameValuePairs.put("processingWay", "" + processingWay);
				}
				nameValuePairs.put("good", ""+good);
				nameValuePairs.put("zwType", zwType);
				nameValuePairs.put("processingUnit", processingUnit!=null?processingUnit:"");


				// Turns the "--" placeholders set in onCreate back into empty strings. It writes
				// the fields themselves, so a later retry also sends "".
				if(doctorAdvice.equals("--")){
					doctorAdvice = "";
				}
				if("--".equals(prescriptionName)){
					prescriptionName = "";
				}
				if(takeMedicineTime.equals("--")){
					takeMedicineTime = "";
				}
				if(remark.equals("--")){
					remark = "";
				}
				nameValuePairs.put("prescriptionName", prescriptionName!=null?prescriptionName:"");
				nameValuePairs.put("dataJson", dataJson);
				nameValuePairs.put("takeMedicineTime", takeMedicineTime);
				nameValuePairs.put("doctorAdvice", doctorAdvice);
				nameValuePairs.put("relatedOrderNo", relatedOrderNo!=null?relatedOrderNo:"");

				nameValuePairs.put("addByPatient", addByPatient);
				nameValuePairs.put("discount", discount!=null?discount:"");
				nameValuePairs.put("fuliao", fuliao!=null?fuliao:"");
				nameValuePairs.put("takeway", takeway!=null?takeway:"");
				nameValuePairs.put("processing", processing!=null?processing:"");
				nameValuePairs.put("takeTimesDaily", takeTimesDaily!=null?takeTimesDaily:"");
				nameValuePairs.put("takeQty", takeQty!=null?takeQty:"");
				if(!UtilString.isBlank(toPatientList)){
					nameValuePairs.put("toPatientList", toPatientList);
				}

				if(!UtilString.isBlank(notifyMobile)){
					nameValuePairs.put("notifyMobile", notifyMobile);
				}



				if(privateClinic!=null){
					nameValuePairs.put("privateClinic", ""+String.valueOf(privateClinic));
				}


				nameValuePairs.put("usageDateRange", usageDateRange!=null?usageDateRange:"");

				nameValuePairs.put("serviceFeeOpt", "v2");

				WebRequestUtils wru = WebRequestUtils
						.getInstance(getApplicationContext());
				String result = wru
						.synPost("https://m.clinic.example/gateway/addPrescriptionV2.action",
								nameValuePairs);
				Log.e("请求返回",result);
				Message msg = handler.obtainMessage(2);
				Bundle data = msg.getData();
				data.putString("resultJsonStr", result);
				handler.sendMessage(msg);
			} catch (Exception e) {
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
	 * Only an ACK posts 4, which goes straight to submitPrescription. Any other reply, including a
	 * parse error or a network failure, posts 5, which opens the signature page.
	 */
	private class checkDoctorSignThread extends Thread {
		public void run(){
			Map<String, String> nameValuePairs;
			try {
				nameValuePairs = new HashMap<String, String>();
				nameValuePairs.put("fromAccountNo", doctorAccountNo);

				WebRequestUtils wru = WebRequestUtils
						.getInstance(getApplicationContext());
				String result = wru
						.synPost("https://m.clinic.example/gateway/checkDoctorSign.action",
								nameValuePairs);
				Log.e("请求返回",result);
				JSONObject json = new JSONObject(result);
				if (json.has("errorCode")) {
					String errorCode = json.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						handler.sendEmptyMessage(4);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(5);
			super.run();
		}
	}






	/**
	 * Static, and holding only a weak reference, so queued messages do not keep a destroyed
	 * activity alive. Messages that arrive after it has been collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescriptionDraftDetailActivity> mActivity;

		MyHandler(PrescriptionDraftDetailActivity activity) {
			mActivity = new WeakReference<PrescriptionDraftDetailActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			PrescriptionDraftDetailActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Hidden for every code, which closes both the "提交中" and the "发送中" loading dialogs.
			theActivity.hideLoadingDialog();

			Bundle data;
			// 1 means prices loaded, 2 the add result, 3 an error toast, 4 the signature exists, 5
			// the signature is needed, 101 the discount check and 30 the draft result.
			switch (msg.what) {
				case 1:
					theActivity.afterPriceLoaded();
					break;
				case 2:
					data = msg.getData();
					theActivity.afterSubmitPrescription(data.getString("resultJsonStr"));
					break;
				case 3:
					data = msg.getData();
					Toast.makeText(theActivity, data.getString("errorMsg"), Toast.LENGTH_SHORT)
							.show();
					break;
				case 4:
					theActivity.submitPrescription();
					break;
				case 5:
					theActivity.gotoSign();
					break;
				case 101:
					data = msg.getData();
					theActivity.afterCheckDrugDiscount(data.getString("resultJsonStr"));
					break;
				case 30:
					data = msg.getData();
					theActivity.afterSaveDraft(data.getString("resultJsonStr"));
					break;
			}



		}
	}

	/**
	 * Registered in onCreate for the share-success action. Each broadcast sends the page to the
	 * finish page.
	 */
	class PrescriptionSendByWXSuccessReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("处方分享微信患者","成功");
			gotoFinishPage();
		}
	}
}
