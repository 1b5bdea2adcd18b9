package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Guardian;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import java.util.ArrayList;
import java.util.List;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for composing a new prescription. Every picker is a separate activity started for a
 * result, and the request code alone (1, 11, 12, 13, 14, 15, 18, 19, 21, 22, 26, 62, 63) tells the
 * result handler which choice came back, so these codes must stay distinct.
 */
public class PrescriptionAddActivity extends BaseActivity implements View.OnClickListener,
		WebRequestUtils.CallBack<java.lang.String> {

	private Context context;
	private Intent intent;

	@ViewInject(id = R.id.ev_guardian_fullname)
	private EditText guardianFullnameET;

	private ArrayList<ActualPatient> actualPatientList;
	private ArrayList<Guardian> guardianList;

	@ViewInject(id = R.id.btn_sex, click = "click")
	private Button sexET;
	@ViewInject(id = R.id.tv_diagnosis, click = "click")
	private TextView diagnosisTV;

	private java.lang.String patientAccountNo;
	private java.lang.String fullname;
	private java.lang.String sex;
	private java.lang.String diagnosis;
	private Integer processingWay;
	private Integer privateClinic;
	private java.lang.String drugType;
	List<Drug> drugList = null;
	private java.lang.String drugJsonStr;
	private Double totalCommission;
	private JSONArray discountsArr;
	List<java.lang.String> pricesList;
	private java.lang.String defaultTagName;
	private java.lang.String groupNo;
	private java.lang.String groupType;
	private java.lang.String groupName;
	private Patient patient;

	/**
	 * Opens the drug adjustment screen with request code 1. A non-blank tagId also sends
	 * defaultTagName as tagName.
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

		// drugList is filled with an empty list when null, so the "list" extra below always
		// carries a list. The drugs themselves travel as drugJsonStr.
		if (drugList == null) {
			drugList = new ArrayList<Drug>();
		}
		intent.putExtra("drugJsonStr", drugJsonStr);

		// The three group extras are sent together, and only when groupType is not blank.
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
	 * Reuses the activity's shared intent field, so extras put on it by earlier calls are still
	 * attached. The diagnosis text currently shown is sent as the preselected items.
	 */
	private void gotoSelectDiagnosis() {
		diagnosis = diagnosisTV.getText().toString();
		this.intent.setClass(this, DoctorDiagnosisActivity.class);
		this.intent.putExtra("selectedItems", diagnosis);
		this.startActivityForResult(intent, 15);
	}

	private void showSexSelect() {
		// The keyboard is hidden before the bottom picker opens. sexET only supplies a window
		// token, so the same call appears in pickers unrelated to sex.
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
	 * The option value is the number of days. For example, 两周 sends "14" and 三个月 sends "90". The
	 * list is in display order, not sorted by length.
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

	/**
	 * Uses request code 19. The option list comes from genInquiryFeeOptions.
	 */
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

	private void showDiscountSelect() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(sexET.getWindowToken(), 0);

		// Returns with no picker shown when there are no discounts, so request 18 never fires in
		// that case.
		if (discountsArr == null || discountsArr.length() <= 0) {
			return;
		}

		ArrayList<OptionVO> dateRangeList = new ArrayList<OptionVO>();
		JSONObject object;
		for (int i = 0; i < discountsArr.length(); i++) {
			// A discount entry missing any of description, discountRate, title or discountPrice is
			// logged and skipped, and the remaining entries are still offered.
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
		// If totalCommission is null, the title shows the word "null".
		intent.putExtra("title", "本处方药事服务费" + totalCommission + "元，您可以酌情给患者减免");
		intent.putExtra("options", dateRangeList);
		intent.setClass(context, BottomSelectDialogActivity.class);
		this.startActivityForResult(intent, 18);
	}

	/**
	 * Does nothing without a patient account, or when the patient has no recorded actual patients.
	 * In that case the "新增就诊人" entry is not offered either.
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
				// The subtitle joins sex and age with a space. If there is an age but no sex, it
				// starts with a leading space.
				if (UtilString.isNotBlank(actualPatient.getSex())) {
					sexAge = actualPatient.getSex();
				}

				if (UtilString.isNotBlank(actualPatient.getAgeInfo())) {
					sexAge = sexAge + " " + actualPatient.getAgeInfo();
				}
				// A missing id becomes an empty value, which matches the value of the "新增就诊人"
				// entry appended below.
				OptionVO optionVO = new OptionVO(fullName, "", actualPatient.getActualPatientId() != null ? "" + actualPatient.getActualPatientId() : "",
						"showDisplayName", sexAge);
				optionList.add(optionVO);
			}

			// Always appended last and flagged important.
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
	 * The relation codes are sent as the option value. They are not consecutive, with 10 for 其他,
	 * so the codes must be kept as they are rather than derived from list position.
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
		OptionVO optionVO = new OptionVO(displayName, "", relation, "", "");
		return optionVO;
	}

	/**
	 * Like the actual-patient picker, this shows nothing when guardianList is null or empty. A
	 * guardian without an id gets an empty value.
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
	 * The processing way comes back under request code 12 as a plain string list, with no value
	 * codes attached.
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

}
