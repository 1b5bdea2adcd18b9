package com.cyvonor.doctor.activity;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cyvonor.doctor.adapter.DrugSelectedGridAdapter;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Guardian;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.tsz.afinal.annotation.view.ViewInject;
import org.json.JSONObject;

public class PrescriptionAddActivity extends BaseActivity implements View.OnClickListener,
		WebRequestUtils.CallBack<java.lang.String> {
	@ViewInject(id = R.id.title_tv)
	private TextView pageTitleTV;

	// top
	@ViewInject(id = R.id.ev_fullname)
	private EditText fullnameET;
	@ViewInject(id = R.id.ev_guardian_fullname)
	private EditText guardianFullnameET;
	@ViewInject(click = "click", id = R.id.btn_sex)
	private Button sexET;
	private java.lang.String sex;
	@ViewInject(click = "click", id = R.id.btn_relation)
	private Button relationET;
	@ViewInject(id = R.id.tv_age_unit)
	private TextView ageUnitTV;
	@ViewInject(click = "click", id = R.id.tv_discount)
	private TextView discountTV;
	private Patient patient;

	@ViewInject(id = R.id.tv_change)
	private TextView changeTypeTV;

	private DrugSelectedGridAdapter drugSelectedAdapter;

	@ViewInject(id = R.id.tv_fuliao_selected)
	private TextView fuliaoSelectedTV;

	@ViewInject(click = "click", id = R.id.tv_diagnosis)
	private TextView diagnosisTV;
	@ViewInject(click = "click", id = R.id.tv_memo)
	private TextView memoTV;

	@ViewInject(click = "click", id = R.id.tv_usage)
	private TextView usageTV;
	@ViewInject(click = "click", id = R.id.tv_dosage)
	private TextView dosageTV;

	@ViewInject(id = R.id.rl_dosage)
	private RelativeLayout dosageRL;
	@ViewInject(id = R.id.rl_usage)
	private RelativeLayout usageRL;

	List<Drug> drugList = null;

	/**
	 * 处方笺Id
	 */
	private java.lang.String prescriptionId;
	private MyHandler handler;
	private java.lang.String patientAccountNo;
	private java.lang.String fullname;
	private java.lang.String age;
	 private java.lang.String ageUnit="岁";
	private java.lang.String showPreDraft = "";
	private java.lang.String advices;
	private java.lang.String mobile;
	private java.lang.String drugType;
	private java.lang.String drugJsonStr;
	private java.lang.String takeway;
	private java.lang.String usage;
	private java.lang.String dosage;
	private java.lang.String diagnosis;

	private boolean unSelectPatient;
	private int drugQty;
	private java.lang.String dataJson;
	private java.lang.String diabetes;

	private java.lang.String remark;
	private java.lang.String currentDrugId;

	private java.lang.String selectedPreIds;
	private java.lang.String processing;
	private Integer processingWay;
	private Integer actualPatientStatus;

	private java.lang.String otherAdvices;
	private java.lang.String fuliao;

	@ViewInject(id = R.id.tv_diabetes)
	private TextView diabetesTV;
	@ViewInject(id = R.id.tv_lab_day_per)
	private TextView usageDailyTV;
	@ViewInject(id = R.id.tv_usage_date_range)
	private TextView usageDateRangeTV;

	private boolean updatePatientInfo;

	private java.lang.String takeMedicineTime;
	private java.lang.String relationName;
	private ArrayList<Guardian> guardianList;
	private java.lang.String guardianFullname;
	private java.lang.String guardianId;
	private java.lang.String guardianRelation;
	private java.lang.String usageDateRange;
	private java.lang.String draftId;
	private java.lang.String toDrugType;
	private java.lang.String actualPatientId;
	private java.lang.String discount;
	private java.lang.String discountLab;
	private Double discountPrice;
	/**
	 * 就诊人列表
	 */
	private ArrayList<ActualPatient> actualPatientList;
	private final ArrayList<OptionVO> serviceFeeOptions;

	private java.lang.String inquiryFee;
	private Integer defaultInquiryFee;

	private java.lang.String processingLab;
	private java.lang.String processingUnit;
	private java.lang.String ageInfo;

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
		case 1:// 添加药
			lst = (ArrayList<Drug>) data.getSerializableExtra("list");
			if (lst != null && lst.size() > 0) {
				for (Drug d : lst) {
					// Keeps the per-drug dose count and special usage the doctor already entered
					// when the picker returns a drug that was already on the list; match is by
					// drug id, and the first match wins.
					for (Drug dd : drugList) {
						if (d.getDrugId().equals(dd.getDrugId())) {
							d.setTakeTimes(dd.getTakeTimes());
							d.setSpecialUsage(dd.getSpecialUsage());
							break;
						}
					}
				}
				// The returned list replaces the old one in place rather than being reassigned,
				// because the grid adapter may hold this same list instance.
				drugList.clear();
				drugList.addAll(lst);
				dataJson = data.getStringExtra("dataJson");
				drugJsonStr = data.getStringExtra("drugJsonStr");
				// drugList was already dereferenced above, so this check never takes the else
				// branch; an empty or null returned list leaves drugQty and the old drugs
				// unchanged.
				if (drugList != null) {
					drugQty = drugList.size();
					handler.sendEmptyMessage(4);
					calDrugListUseDays();
				} else {
					drugQty = 0;
				}
			}
			java.lang.String diagnosis1 = data.getStringExtra("diagnosis");
			// A diagnosis already typed or chosen on this page is never overwritten by the one
			// passed back from the picker.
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
		case 2:
			lst = (ArrayList<Drug>) data.getSerializableExtra("list");
			if (lst != null && lst.size() > 0) {
				for (Drug d : lst) {
					// Same merge as request 1: dose count and special usage carry over for drugs
					// kept across the type switch.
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
			// processingWay is read from the result even when no drugs came back; a missing extra
			// defaults to 0, which forces the take-way to oral.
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
		case 3:// 用法用量
			advices = data.getStringExtra("advices");
			otherAdvices = data.getStringExtra("otherAdvices");
			this.takeMedicineTime = data.getStringExtra("takeTime");
			initDoctorAdviceView();
			break;
		case 4:// 备注
			remark = data.getStringExtra("content");
			// A cancelled or empty text editor yields null; stored as an empty string so later
			// request building and setText never see null.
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
		case 14:
			content = data.getStringExtra("content");
			voValue = data.getStringExtra("voValue");
			if (UtilString.isNotBlank(voValue)) {
				// Finds the chosen visit patient by comparing the returned id string with each id
				// turned to text; no match leaves all fields as they were.
				for (ActualPatient p : this.actualPatientList) {
					if (voValue.equals(p.getActualPatientId() + "")) {
						fullname = p.getFullName();
						sex = p.getSex();
						// An age of zero or less is shown as blank rather than "0".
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
						// The patient's latest diagnosis fills in only when none is set yet, and
						// the placeholder "无" is cleared to an empty string.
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
				// Choosing the "add new" entry clears every patient field, then after 500 ms asks
				// the handler (message 998) to focus the patient field, giving the view time to
				// redraw first.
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
			java.lang.String selectedDisgnosis = data.getStringExtra("selectedDisgnosis");
			diagnosis = selectedDisgnosis;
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
		case 17:// 选择药品服药方式
			content = data.getStringExtra("content");
			// Applies the chosen usage only to the drug whose row opened the picker, identified by
			// currentDrugId, then re-validates that row and refreshes the grid.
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
		case 18:// 选择优惠方式
			voValue = data.getStringExtra("voValue");
			if (UtilString.isNotBlank(voValue)) {
				discount = voValue;
				discountLab = data.getStringExtra("displayName");
				if (discountLab != null) {
					discountTV.setText(discountLab);
				}
				java.lang.String discountPriceStr = data.getStringExtra("displayName2");
				// A price that does not parse as a number keeps the previous discountPrice, but
				// the discount code and label above are still updated.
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
		case 19:// 问诊费
			content = data.getStringExtra("content");
			java.lang.String voValue2 = data.getStringExtra("voValue");
			if (UtilString.isNotBlank(content)) {
				try {
					// A non-numeric fee leaves defaultInquiryFee unchanged, yet the fee view is
					// still refreshed with the raw text.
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
		case 24:// 剂量单位
			content = data.getStringExtra("content");
			if (UtilString.isNotBlank(content)) {
				if (drugList != null && !UtilString.isBlank(currentDrugId)) {
					for (Drug d : drugList) {
						if (d.getDrugId().equals(currentDrugId)) {
							d.setTakeUnit(content);
							// The "适量" unit has no numeric dose, so the dose count is cleared for
							// that drug.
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
			// Maps the decoction label to the code sent upstream: "1" for 代煎, "0" for 自煎, empty
			// for anything else.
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
		case 31:// 煎法
			content = data.getStringExtra("optSuccess");
			if (content != null && content.equals("Y")) {
				processingLab = data.getStringExtra("processing");
				processingUnit = data.getStringExtra("usage");
				if (!UtilString.isBlank(processingLab)) {
					// Only the recommended 代煎 option gets its unit appended to the label, e.g.
					// "推荐代煎" plus unit "2袋" shows as "推荐代煎,2袋".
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
		case 33:// 处方草稿箱选择
			// A non-empty draft JSON means a saved draft was chosen and is loaded in the
			// background; otherwise a past prescription is loaded, from history or from the detail
			// call depending on isHistory.
			if (data != null) {
				updatePatientInfo = true;
				java.lang.String draftJsonStr = data.getStringExtra("draftJsonStr");
				if (UtilString.isNotBlank(draftJsonStr)) {
					draftId = data.getStringExtra("draftId");
					try {
						JSONObject json = new JSONObject(draftJsonStr);
						patientAccountNo = JsonUtil.getJsonStr(json, "patientAccountNo");
						// A draft tied to a patient account counts as having a selected patient.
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
		case 50:
			setResult(RESULT_OK);
			finish();
			break;
		case 51:
			final Patient patientVO = (Patient) data.getSerializableExtra("patientVO");
			if (patientVO != null) {
				fullname = patientVO.getFullName();
				fullnameET.setText(fullname);
				sexET.setText(patientVO.getSex());
				// The age is worked out from the birthday; a non-positive result leaves the
				// previous age in place.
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
				// Assistants are never put in the unselected-patient state after choosing a
				// patient.
				unSelectPatient = !isAssistant();
				patientAccountNo = patientVO.getAccountNo();
				mobile = patientVO.getMobile();
				// Visit patients for the newly chosen account are loaded in the background.
				new LoadActualPatientThread().start();
			}
			break;
		case 61:// 选择问诊费
			int index = data.getIntExtra("selectedIndex", 0);
			// The index is used without an upper bound check, so it has to be within
			// serviceFeeOptions.
			if (serviceFeeOptions != null && serviceFeeOptions.size() > 0) {
				if (index >= 0) {
					OptionVO vo = serviceFeeOptions.get(index);
					java.lang.String content2 = "";
					content = vo.getPic();
					inquiryFee = vo.getDisplayName();
					// Display value "0" means a free fee of 0, "-1" means a custom amount with no
					// preset number, and any other value uses the option's pic text as the fee
					// amount.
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
				// Same as the visit patient case: "新增监护人" clears the guardian and, after 500 ms,
				// has message 998 focus the guardian field.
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
		case 64:
			initDoctorSettingInfo();
			calPrescriptionPrice();
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches a past prescription for this doctor and hands the raw response to the handler as
	 * message 34 under "resultJsonStr"; runs off the UI thread because synPost blocks.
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
				super.run();
			}
		}
	}

}
