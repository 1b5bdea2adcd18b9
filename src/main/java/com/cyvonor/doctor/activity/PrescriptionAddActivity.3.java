package com.cyvonor.doctor.activity;

import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.DrugSelectedGridAdapter;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Guardian;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

public class PrescriptionAddActivity extends BaseActivity implements View.OnClickListener,
		WebRequestUtils.CallBack<String> {
	@ViewInject(id = R.id.et_drug_unit)
	private EditText drugTimesTV;
	@ViewInject(id = R.id.et_processing_times)
	private EditText processingTimesTV;
	@ViewInject(id = R.id.tv_processing_unit)
	private TextView processingUnitTV;
	@ViewInject(id = R.id.tv_daily_take_times)
	private TextView dailyTakeTimesTV;
	@ViewInject(id = R.id.tv_orignal_total_price)
	private TextView oriPriceTV;
	@ViewInject(id = R.id.tv_usage_tip)
	private TextView usageTipTV;
	@ViewInject(id = R.id.rl_drug_list)
	private RelativeLayout drugListRL;
	@ViewInject(id = R.id.ev_fullname)
	private EditText fullnameET;
	@ViewInject(id = R.id.et_age)
	private EditText ageET;
	@ViewInject(id = R.id.et_qty)
	private EditText qtyET;
	@ViewInject(id = R.id.gv_drugs)
	private GridView drugsGV;
	@ViewInject(id = R.id.tv_total_price)
	private TextView totalPriceTV;
	@ViewInject(click = "click", id = R.id.rl_processing_way)
	private RelativeLayout processiongWayRL;
	@ViewInject(id = R.id.rl_process_charges)
	private RelativeLayout processChargesRL;
	@ViewInject(click = "click", id = R.id.tv_usage)
	private TextView usageTV;
	@ViewInject(id = R.id.rl_dosage)
	private RelativeLayout dosageRL;
	@ViewInject(click = "click", id = R.id.iv_guardian_selected)
	private RelativeLayout guardianSelectRL;
	@ViewInject(click = "click", id = R.id.tv_dosage)
	private TextView dosageTV;
	@ViewInject(click = "click", id = R.id.rl_drug_add)
	private RelativeLayout drugAddRL;
	@ViewInject(id = R.id.ll_guardian_info)
	private LinearLayout guardianLL;
	@ViewInject(click = "click", id = R.id.tv_doctor_advice)
	private TextView doctorAdviceTV;
	@ViewInject(id = R.id.rl_inquiry_fee)
	private RelativeLayout inquiryFeeRL;

	@ViewInject(id = R.id.rl_discount)
	private RelativeLayout discountRL;
	@ViewInject(click = "click", id = R.id.tv_diagnosis)
	private TextView diagnosisTV;
	@ViewInject(click = "click", id = R.id.tv_discount)
	private TextView discountTV;

	@ViewInject(id = R.id.ll_price_adjust)
	private LinearLayout priceAdjustLL;

	@ViewInject(id = R.id.fee_split_line_v)
	private View feeSplitLineV;

	@ViewInject(id = R.id.rl_fuliao)
	private LinearLayout fuliaoRL;

	List<Drug> drugList = null;
	private DrugSelectedGridAdapter drugSelectedAdapter;
	private String drugType;
	private String patientAccountNo;
	private String mobile;
	private String fullname;
	private String sex;
	private String age;
	private String ageUnit = "岁";
	private Integer processingWay;
	private Integer privateClinic;
	private String usage;
	private String dosage;
	private String qty;

	private ArrayList<Guardian> guardianList;
	private String totalPrice;
	private String oriDrugPrice;
	private int usedDiscountQty;
	private String takeMedicineTime;
	private String ageInfo;
	private String usageDateRange;
	private String advices;
	private String otherAdvices;
	private String takeway;
	private String processing;
	private String takeQty;
	private String takeUnit;
	private String takeTimesDaily;
	private String discountLab;
	private Double discountPrice;
	private String diagnosis;
	private FinalDb finalDb;
	private Prescription pp;
	private MyHandler handler;
	private String doctorAdvice;



	/**
	 * The list is cleared first so calling this again does not register the same views twice.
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

	private void showPriceAdjustLL() {
		// The adjust block shows if either the discount row or the inquiry fee row is visible; the
		// split line shows only with the discount row.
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

	private void initZyViews() {
		// Defaults of 1 for the first number field and 2 for the second apply only when the
		// prescription gave no value.
		if (UtilString.isBlank(takeTimesDaily)) {
			takeTimesDaily = "1";
		}
		if (UtilString.isBlank(takeQty)) {
			takeQty = "2";
		}
		processiongWayRL.setVisibility(View.GONE);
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
			// Only the value "1" means 代煎; any other non-blank value shows 自煎, and blank shows 皆可.
			if (processing.equals("1")) {
				dosageTV.setText("代煎");
			} else {
				dosageTV.setText("自煎");
			}
		} else {
			dosageTV.setText("皆可");
		}
	}
	private void initKLJViews() {
		initZyViews();
		processingUnitTV.setText("次服用(注:每次一包)");
		dosageRL.setVisibility(View.GONE);
		// The extra KLJ view is built only when processingWay is 3; a null processingWay skips it.
		if (processingWay != null && processingWay.intValue() == 3) {
			intKLJGfView();
		}
	}

	private void initDiagnosis() {
		// The text "无" counts as no diagnosis, so the field keeps its default text.
		if (!UtilString.isBlank(diagnosis)&&!diagnosis.equals("无")) {
			diagnosisTV.setText(diagnosis);
		}
	}

	private void initDiscountPrice() {		
		showDiscountInfo();
		// A missing or negative discount becomes 0 so the subtraction below never raises the
		// price.
		if (discountPrice == null || discountPrice < 0) {
			discountPrice = 0d;
		}
		// The plain total is shown only when no discount quantity was used and the discount is not
		// positive; otherwise the discounted total is shown with the original price beside it.
		if (usedDiscountQty<=0&&!(discountPrice > 0)) {
			oriPriceTV.setVisibility(View.GONE);
			String price = "" + totalPrice;	
			// Drops a trailing ".0", so "120.0" is shown as "120"; "120.5" is left as it is.
			if (price != null && price.endsWith(".0")) {
				price = price.substring(0, price.indexOf(".0"));
			}
			totalPriceTV.setText("药费合计：" + price + "元");
		} else {
			try {
				// The total minus the discount is formatted to 2 decimals; a total of "30" with a
				// discount of 5.0 gives 25, and a trailing ".0" is trimmed as above.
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
			// The pre-discount drug price is used only when a discount quantity was applied and
			// that price is present; otherwise the full total is shown struck against the
			// discounted one.
			if (usedDiscountQty>0&&UtilString.isNotBlank(oriDrugPrice)) {
				oriPriceTV.setText("¥" + oriDrugPrice);
			} else {
				oriPriceTV.setText("¥" + totalPrice);
			}
			discountTV.setText(discountLab);
		}

	}



	private Patient getPatientFromLocal() {
		// With no account number there is nothing to query, so this returns null without touching
		// the database.
		if (TextUtils.isEmpty(patientAccountNo)) {
			return null;
		}
		try {
			// quotes are doubled so the account number stays inside the SQL literal
			List<Patient> patientList = finalDb.findAllByWhere(Patient.class,
					"accountNo='" + patientAccountNo.replace("'", "''") + "'");
			// The first match is used when several local rows share the account number.
			if (patientList != null && patientList.size() > 0) {
				return patientList.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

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
			// With isFaltCall set, only the patient fields are copied and the drug, usage and
			// advice fields keep their current values.
			if (!isFaltCall) {
				initCallPrescriptionDrugInfo();
			}

		}
		initActualPatientView();
		initDoctorAdvise();
	}

	private void initDoctorAdvise() {
		String dductorTip = "";
		if (!UtilString.isBlank(takeMedicineTime)) {
			dductorTip += takeMedicineTime;
		}
		// The comma is added only after a non-blank take time, so the result looks like
		// "time,advice" or just "advice".
		if (!UtilString.isBlank(dductorTip)) {
			dductorTip += ",";
		}
		if (!UtilString.isBlank(doctorAdvice)) {
			dductorTip += doctorAdvice;
		}
		doctorAdviceTV.setText(dductorTip);
	}
	private void initDoctorAdviceView() {
		String comma = "";
		// The comma between advices and otherAdvices appears only when advices is non-empty.
		if (!TextUtils.isEmpty(advices)) {
			comma = ",";
		}

		doctorAdvice = advices + comma + otherAdvices;

		if (takeMedicineTime == null) {
			takeMedicineTime = "";
		}
		String dductorTip = takeMedicineTime;
		if (!UtilString.isBlank(dductorTip)) {
			dductorTip += ",";
		}
		dductorTip += doctorAdvice;
		doctorAdviceTV.setText(dductorTip);
	}
	/**
	 * 呼叫进入
	 * */
	private void initCallPrescriptionDrugInfo() {
		drugType = pp.getDrugType();
		processingWay = pp.getProcessingWay();
		initProcessingWay();
		usage = pp.getUsage();
		dosage = pp.getDosage();
		qty = "" + pp.getQty();
		drugList = pp.getItems();

		if (drugList != null && drugList.size() > 0) {
			for (Drug drug : drugList) {
				// A positive sale price replaces the unit price, so later price totals use the
				// sale price.
				if (drug.getSalePrice() != null && drug.getSalePrice() > 0) {
					drug.setUnitPrice(drug.getSalePrice());
				}
			}
		}

		takeMedicineTime = pp.getTakeMedicineTime();
		doctorAdvice = pp.getDoctorAdvice();
		usageDateRange = pp.getUsageDateRange();

		advices = pp.getDoctorAdvice();
		takeway = pp.getTakeway();

		processing = pp.getProcessing();
		takeTimesDaily = pp.getTakeTimesDaily();
		takeQty = pp.getTakeQty();
		takeUnit = pp.getTakeUnit();
		// Sent after all the fields above are set, so the handler sees the full prescription.
		handler.sendEmptyMessage(4);
	}
	
	
	private void initInputTextWatch() {

		fullnameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The draft is looked up only when the name field loses focus and holds a
				// non-blank name, not on every keystroke.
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
				// Text that is not a number, including an empty field, counts as quantity 0, and
				// the price is still recalculated.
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

				// A blank field is ignored, so clearing it keeps the previous takeTimesDaily
				// instead of setting 0.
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
				// Same rule as above: clearing the field leaves takeQty unchanged.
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
				age = s.toString();
				showGuardianInfo();
			}
		});
	}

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

	private void resetGridHeight() {

		int xiangshu = 1;
		// drugType must be non-null here; ZY and KLJ use two columns, every other type uses one.
		if (drugType.equals("ZY")||drugType.equals("KLJ")) {
			xiangshu = 2;
		}

		drugsGV.setNumColumns(xiangshu);
		int totalHeight = 0;
		// Steps by the column count and measures only the first item of each row, so every row's
		// height is taken from that item; with 5 drugs in 2 columns, items 0, 2 and 4 are
		// measured.
		for (int i = 0; i < drugSelectedAdapter.getCount(); i += xiangshu) {
			// 获取gridview的每一个item
			if (Build.VERSION.SDK_INT >= 19) {
			View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
			 if (listItem != null) {
			// measure(0, 0) passes UNSPECIFIED for both sides, so the item reports its natural
			// height.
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
		// The grid is sized to hold every row, so it does not scroll on its own inside the page.
		ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
		params.height = totalHeight;
		// The cast needs the grid's parent to give margin-capable layout params; the margins are
		// set on the same object before it is applied.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
		mlp.setMargins(10, 0, 10, 0);
		drugsGV.setLayoutParams(params);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The take-frequency fetch runs on every resume, but only for ZY and KLJ prescriptions.
		if (drugType != null
				&& (drugType.equals("ZY") || drugType.equals("KLJ"))) {
			new getTakeMedicineFrequencyThread().start();
		}

	}

	private void showGuardianInfo() {
		if (UtilString.isBlank(ageUnit)) {
			ageUnit = "岁";
		}
		boolean showGuardiaionInfo = false;
		if (ageUnit.equals("岁")) {
			Integer iAge = 0;
			try {
				if (UtilString.isNotBlank(age)) {
					iAge = Integer.valueOf(age);
					// The guardian section shows only for ages in years of 14 or under, or 70 or
					// over. Other units, blank ages and ages that are not numbers all hide it.
					if (iAge <= 14 || iAge >= 70) {
						showGuardiaionInfo = true;
					}
				}
			} catch (Exception e) {

			}
		}

		if (showGuardiaionInfo) {
			guardianLL.setVisibility(View.VISIBLE);
		} else {
			guardianLL.setVisibility(View.GONE);
		}

	}

	private void afterLoadGuardians() {
		// guardianList must already be loaded (non-null); an empty list hides the guardian picker
		// but the guardian info still initialises.
		if (guardianList.size() <= 0) {
			guardianSelectRL.setVisibility(View.GONE);
		} else {
			guardianSelectRL.setVisibility(View.VISIBLE);
		}
		initGuardianInfo();
	}

}
