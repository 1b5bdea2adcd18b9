package com.cyvonor.doctor.activity;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.DrugSelectedGridAdapter;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Patient;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogPriceInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

//处方笺
@SuppressWarnings("deprecation")
public class PrescriptionAddActivity extends BaseActivity implements View.OnClickListener, WebRequestUtils.CallBack<String>{

	@ViewInject(id=R.id.et_mobile)private EditText mobileET;
	@ViewInject(id=R.id.et_age)private EditText ageET;
	@ViewInject(id=R.id.rl_selected_patient_tip) private RelativeLayout selectedPatienetRL;
	@ViewInject(id=R.id.tv_selected_patient) private TextView selectedPatienetTV;
	@ViewInject(click="click",id=R.id.iv_patient_selected) private RelativeLayout patientSelectedTV;
	@ViewInject(click="click",id=R.id.rl_chat) private RelativeLayout chatRL;
	private String age;

	private String actualPatientId;
	private ArrayList<ActualPatient> actualPatientList;
	private Integer actualPatientStatus;
	private Context context;
	private String diagnosis;
	private String doctorAccountNo;
	private String drugType;
	private FinalDb finalDb;
	private String fullname;
	private String guardianId;
	private MyHandler handler;
	private String mobile;
	private String patientAccountNo;
	private Integer processingWay;
	private String sex;
	private boolean unSelectPatient;
	private final Map<String, Integer> takeWayMap = new HashMap<String, Integer>();
	private String currentDrugId;
	private String takeway;
	private String processing;
	private String takeQty;
	private String takeTimesDaily;
	private String serviceFeeRange;
	private String serviceFeeRangeTips;
	private Integer openInquiryFee;
	private Integer zyOpenInquiryFee;
	private Integer defaultInquiryFee;

	// 对话框
	private DialogPriceInput dialogCustom;

	private String inquiryFee;

	List<Drug> drugList;

	@ViewInject(id = R.id.tv_daily_take_times) private TextView dailyTakeTimesTV;

	@ViewInject(id = R.id.ll_processing0) private LinearLayout processingRL0;
	@ViewInject(click = "click", id = R.id.tv_usage) private TextView usageTV;
	@ViewInject(id = R.id.et_processing_times)
	private EditText processingTimesTV;
	@ViewInject(id = R.id.et_drug_unit) private EditText drugTimesTV;
	@ViewInject(id = R.id.tv_usage_tip) private TextView usageTipTV;
	@ViewInject(click = "click", id = R.id.btn_sex)
	private Button sexET;

	@ViewInject(id = R.id.tv_processing_way)
	private TextView processingWayTV;

	@ViewInject(id = R.id.tv_processing_unit)
	private TextView processingUnitTV;

	@ViewInject(id = R.id.ev_fullname)
	private EditText fullnameET;

	@ViewInject(click = "click", id = R.id.tv_inquiry_fee_lab)
	private TextView inquiryFeeLabTV;

	@ViewInject(id = R.id.rl_usage) private RelativeLayout usageRL;

	@ViewInject(id = R.id.rl_dosage) private RelativeLayout dosageRL;

	@ViewInject(id = R.id.rl_inquiry_fee) private RelativeLayout inquiryFeeRL;
	@ViewInject(id = R.id.rl_fuliao) private LinearLayout fuliaoRL;
	@ViewInject(id = R.id.rl_process_charges) private RelativeLayout processChargesRL;

	private DrugSelectedGridAdapter drugSelectedAdapter;

	/**
	 * Only ZY/KLJ (gated by zyOpenInquiryFee) and ZCY (gated by openInquiryFee) can show the fee
	 * row; any other drugType, or a flag that is null or not exactly 1, resets the fee to "0" and
	 * hides it. drugType must be non-null here.
	 */
	private void showDiscountInfo() {
		boolean open;
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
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

			// A null default fee shows "免费", and initInquiryFee then stores "0.0"; a non-null one
			// is both the label and the stored value, e.g. 30 gives "30元" and inquiryFee "30".
			if (defaultInquiryFee != null) {
				inquiryFee = defaultInquiryFee + "";
				initInquiryFee(inquiryFee, inquiryFee);
			} else {
				inquiryFee = "0";
				initInquiryFee("免费", "");
			}
			// The fee row is shown only once at least one drug is on the list, even when the fee
			// is enabled.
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

	private void calDrugListUseDays() {
		if (drugList != null && drugList.size() > 0) {
			for (Drug drug : drugList) {
				// A drug's use days are recalculated only when it has a takeway, a special usage
				// and a take-times value above zero.
				if (UtilString.isNotBlank(drug.getTakeway()) && UtilString.isNotBlank(drug.getSpecialUsage())
						&& drug.getTakeTimes() != null && drug.getTakeTimes() > 0.0
						&& UtilString.isNotBlank(drug.getTakeway())) {
					calUseDays(drug);
				}
			}
		}
	}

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
		// Only ZY and KLJ prescriptions carry a shared usage; for other types the takeway is
		// stored but not shown.
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			usageTV.setText(takeway);
			Integer way = takeWayMap.get(takeway);
			// Each known usage resets the defaults to one dose a day, two parts per dose. Type 2
			// is labelled as use and type 3 switches KLJ to the liquid-extract form; any other
			// value is labelled as taking. For KLJ the processing fields are also cleared.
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
	 * Liquid extract is processing way 3 with processing "1", taken twice a day at one unit per
	 * time, so the daily label switches from doses to times.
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
	 * A blank, "0" or "0.0" value is shown as free and stores "0.0", so every zero fee ends up in
	 * one form. The second argument is stored only for a non-free, non-custom value.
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

	private void showInquiryFeeInput() {
		java.lang.String inquiryFee2 = this.inquiryFee;
		// A zero fee opens the dialog with an empty field, so the user does not have to delete a
		// zero first.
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
										// serviceFeeRange is read as "min,max" and only the upper
										// bound is checked, e.g. "0,200" rejects 250 with the
										// range tip. A malformed range or an entry that is not a
										// number skips the check and lets the value through.
										if (UtilString.isNotBlank(serviceFeeRange)) {
											String[] range = serviceFeeRange.split(",");
											Double max = Double.valueOf(range[1]);
											if (Double.valueOf(inquiryFeeV) > max) {
												Toast.makeText(context, serviceFeeRangeTips, 0).show();
												return;
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									// Only whole-number input updates defaultInquiryFee; a value
									// such as "12.5" fails the parse, so the old default stays,
									// though the label and stored fee still take "12.5".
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
		// Message 3 is posted 300 ms after show so the keyboard is raised once the dialog's input
		// field exists.
		handler.sendEmptyMessageDelayed(3, 300L);
	}


	public void showKeybord() {
		EditText inputET = dialogCustom.getInputET();
		InputMethodManager imm = (InputMethodManager) inputET.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS); // 显示输入法
	}

	/**
	 * Processing way codes map to names here, and changeProcessingWay maps them back, so both must
	 * stay in step. Code 3 is shared, and the name depends on drugType: KLJ gives "流浸膏", anything
	 * else "膏方". Null or an unknown code gives "".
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

	private void changeProcessingWay(String pwStr) {
		if (UtilString.isBlank(pwStr)) return;
		// Fuliao, processing charges and both amount fields are cleared first, so each form starts
		// from an empty state before its own rows are shown again.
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
		// Powder keeps the usage row, hides the dosage row and forces the usage to oral.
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

	private void showProcessingView() {
		// processingWay must be non-null here or unboxing throws. Way 3 is the only form that also
		// shows the usage tip and the fuliao row.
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
	 * Processing way -1 marks a plain decoction-style prescription with no processing form, which
	 * hides all processing extras.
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
		// A null patient clears every patient field and the cached actual-patient list, and
		// returns before the actual-patient view is refreshed.
		if (patient == null) {
			patientAccountNo = "";
			fullnameET.setText("");
			mobileET.setText("");
			sexET.setText("");
			ageET.setText("");
			selectedPatienetTV.setText("");

			if (actualPatientList != null) {
				actualPatientList.clear();
			}
			return;
		} else {
			// Patient details are copied only when no actual patient has been chosen yet, so a
			// chosen actual patient is never overwritten.
			if (UtilString.isBlank(actualPatientId)) {
				this.actualPatientStatus = 0;
				this.fullname = patient.getFullName();
				this.sex = patient.getSex();
				this.mobile = patient.getMobile();
				if (patient.getAge() != null && patient.getAge() > 0) {
					this.age = patient.getAge() + "";
				}
				try {
					if (actualPatientList == null || actualPatientList.size() <= 0) {
						loadActualPatientsFromLocal();
					}
					if (actualPatientList != null && actualPatientList.size() > 0) {
						for (ActualPatient ap : actualPatientList) {
							// The first local actual patient with the same full name supplies sex,
							// age, guardian and, when none is set, the diagnosis.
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
								// Single quotes are doubled because the account number is put
								// directly into the SQL where clause. The old row is then deleted
								// before save, which makes the save act as an update.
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
				Integer age1 = patient.getAge();
				// A missing or non-positive age leaves the age field empty and shows no guardian
				// info.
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

	private void initActualPatientView() {
		if (this.unSelectPatient) {
			patientSelectedTV.setVisibility(View.GONE);
			selectedPatienetRL.setVisibility(View.GONE);
			chatRL.setVisibility(View.GONE);
		} else {
			patientSelectedTV.setVisibility(View.VISIBLE);
		}
		// actualPatientStatus must be set before this call; a null value would throw on unboxing.
		initAgeInfoView(actualPatientStatus <= 0);

		fullnameET.setText(fullname);
		sexET.setText(sex);
		initDiagnosis();
	}
}
