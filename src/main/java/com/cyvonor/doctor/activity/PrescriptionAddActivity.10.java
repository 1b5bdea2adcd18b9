package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvonor.doctor.adapter.DrugSelectedGridAdapter;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Drug;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogPriceInput;
import com.cyvonor.view.DialogSelect;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionAddActivity extends BaseActivity implements
		View.OnClickListener, WebRequestUtils.CallBack<String> {

	@ViewInject(id = R.id.tv_diagnosis, click = "click")
	private TextView diagnosisTV;// 诊断
	@ViewInject(id = R.id.ev_fullname)
	private EditText fullnameET;// 患者姓名
	@ViewInject(id = R.id.et_age)
	private EditText ageET;// 年龄
	@ViewInject(id = R.id.et_prescription_name)
	private EditText preNameET;// 处方名字
	@ViewInject(id = R.id.et_qty)
	private EditText qtyET;// 剂数

	@ViewInject(id = R.id.et_processing_times)
	private EditText processingTimesTV;// 每日服用剂数

	@ViewInject(id = R.id.et_drug_unit)
	private EditText drugTimesTV;// 每剂分几次服用

	@ViewInject(id = R.id.tv_processing_unit)
	private TextView processingUnitTV;// 计量单位

	@ViewInject(id = R.id.tv_lab_day_per)
	private TextView usageDailyTV;// 服用方式

	@ViewInject(click = "click", id = R.id.btn_sex)
	private Button sexET;// 性别

	@ViewInject(id = R.id.ev_guardian_fullname)
	private EditText guardianFullnameET;// 监护人姓名

	private String patientAccountNo;
	private String fullname;
	private String sex;
	private String age;
	private String ageUnit = "岁";
	private String mobile;
	private String drugType;
	private String usage;
	private String dosage;
	private String processingUnit;
	private String prescriptionName;
	private String inquiryFee;// 问诊费
	private String qty;// 剂数
	private String takeMedicineTime;

	private String processing;
	private String takeQty;
	private String takeTimesDaily;
	private Integer processingWay;

	private String doctorAdvice;
	private String remark;
	private String diagnosis;// 诊断

	private DialogPriceInput dialogCustom;
	private DialogMsgOpt forceDialog;
	private String guardianId;// 监护人id
	private String guardianRelation;// 监护人关系
	private String relationName;// 关系名称
	private String relatedOrderNo;

	private String draftId;

	private String actualPatientId;

	private Patient patient;
	private ArrayList<ActualPatient> actualPatientList;

	List<Drug> drugList = null;

	private DrugSelectedGridAdapter drugSelectedAdapter;
	private boolean unSelectPatient;
	private FinalDb finalDb;
	private String totalPrice;
	private Prescription submitPP;
	private String unitPrice;
	private String groupNo;
	private String groupType;
	private String groupName;

	private String usageDateRange;
	private String diabetes;
	private String fuliao;
	private java.lang.String currentDrugId;// XY当前需要编辑用药时间的药品id
	private java.lang.String takeway;// 服用方式
	private String discount;// 优惠
	private Double discountPrice;
	private DialogSelect existDialog;// 药品优惠变化提示
	private final ArrayList<String> takeTimeItems;// 西药口服
	private final ArrayList<String> takeTimeItemsWaiyong;// 西药外用
	private java.lang.String entryObjectId;
	private java.lang.String entryClass;
	private java.lang.String sendWay;
	private java.lang.String fromPage;
	private java.lang.String fromIndex;
	private Context context;
	private Integer privateClinic;// 问诊类型
	private Integer takeTimeReset;

	// 特诊费类型
	private final ArrayList<String> serviceFeeList;
	private final ArrayList<OptionVO> serviceFeeOptions;

	private void toPrescriptionConfirmView() {
		// When privateClinic is 2, name, sex, age and diagnosis are not required. If privateClinic
		// is null, unboxing it here throws.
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
		// drugType must be non-null. Only ZY and KLJ read dosing fields from the form; other types
		// keep their existing usage and dosage.
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			// processingWay <= 0 describes the doses as 剂 per day, each split into parts. A
			// positive value describes them as 次 per day with an amount per 次. If processingWay is
			// null, unboxing it throws.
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
				// Example: an empty daily-usage label and 2 in the field give "每日2剂".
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

		submitPP = genPrescription();
		// Only ZCY prescriptions are checked for discount changes before preview; the check runs
		// on a background thread and continues in afterCheckDrugDiscount.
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
			// Falls back to zero so that Double.valueOf below gets a number when no inquiry fee
			// was chosen.
			inquiryFee = "0";
		}
	}

	private Prescription genPrescription() {
		String totalPrice = this.totalPrice;
		try {
			// Subtracts discountPrice from the stored total and keeps two decimals, e.g. "100"
			// minus 12.5 gives 87.50. If the total is null or not a number, or discountPrice is
			// null, the exception is swallowed and the undiscounted total is submitted.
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
		// inquiryFee must be numeric here; callers default it to "0" when empty.
		pp.setInquiryFee(Double.valueOf(inquiryFee));
		// Throws NumberFormatException if qty is blank or not an integer. For ZY and KLJ,
		// toPrescriptionConfirmView rejects an empty qty first; for other drug types qty must
		// already be set, e.g. by calPrescriptionPrice.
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
	 * When the server returns ACK with a non-empty changedIds list, the matching drugs get the new
	 * discount fields, the price is recalculated, and the doctor must confirm before preview. A
	 * parse error or any other response goes straight to the preview.
	 */
	private void afterCheckDrugDiscount(String resp) {
		try {
			JSONObject re = new JSONObject(resp);
			String errorCode = re.getString("errorCode");
			if (errorCode.equals("ACK")) {
				JSONArray drugsJSON = re.getJSONArray("drugs");
				JSONArray changedArr = re.getJSONArray("changedIds");
				if (changedArr != null && changedArr.length() > 0) {
					// Acts as a set of changed drug ids; duplicate ids collapse into one entry.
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
						// Drug ids are compared as strings, so the server ids must match the text
						// of getDrugId().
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
					// Starts an asynchronous price recalculation. Note that submitPP was built
					// earlier and still holds the earlier total.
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

		// Request code 50 identifies the result returned by the preview screen.
		startActivityForResult(i, 50);
	}

	private void calPrescriptionPrice() {
		// ZY with a positive processingWay reads the dosing fields straight from the form.
		// Otherwise, blank fields default to 1 dose per day and 2 parts per dose before the price
		// request.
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
			// For non-ZY/KLJ drug types the dosing fields are cleared and the quantity defaults to
			// 1.
			takeTimesDaily = "";
			takeQty = "";
			if (UtilString.isBlank(qty)) {
				qty = "1";
			}
		}
		// No price request is made without a quantity; this can happen when the ZY/KLJ quantity
		// field is empty.
		if (UtilString.isBlank(qty)) {
			return;
		}
		new GetPriceThread().start();
	}

	private void initMedicalServiceFee(JSONArray arr) {
		serviceFeeList.clear();
		serviceFeeOptions.clear();
		try {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject json = arr.getJSONObject(i);
				// Price 0 displays as free, -1 as custom, and anything else as ¥price, e.g. 30
				// gives "¥30". Both lists are rebuilt together, so their indexes match. A parse
				// failure stops the loop with only the entries added so far.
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
		// Guardians load on a background thread, while the diagnosis lookup below uses the current
		// actualPatientList.
		new LoadGuardiansThread().start();
		if (actualPatientList != null && actualPatientList.size() > 0) {
			for (ActualPatient sub : actualPatientList) {
				// The first sub-patient whose name equals the entered name supplies its latest
				// diagnosis, but only when that diagnosis is non-blank.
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

	private void deleteActualPatient() {
		try {
			// Single quotes are doubled for the SQL literal. A null account number becomes the
			// text 'null'.
			finalDb.deleteByWhere(ActualPatient.class, "patientAccountNo='"
					+ (patientAccountNo == null ? null : patientAccountNo.replace("'", "''")) + "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadActualPatientsFromLocal() {
		actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(
				ActualPatient.class, "patientAccountNo='"
						+ (patientAccountNo == null ? null : patientAccountNo.replace("'", "''"))
						+ "'", "actualPatientId desc");
		// Makes sure the list is never null, even when nothing is stored locally.
		if (actualPatientList == null) {
			actualPatientList = new ArrayList<ActualPatient>();
		}
	}

	private void showTakeTimeSelectForXY(String drugId) {

		currentDrugId = drugId;
		if (UtilString.isBlank(currentDrugId)) {
			return;
		}
		if (drugList != null && !UtilString.isBlank(currentDrugId)) {
			for (Drug drug : drugList) {
				boolean b = drug.getDrugId().equals(currentDrugId);
				// A drug with lockUsage 1 cannot have its frequency changed.
				if (b && drug.getLockUsage() != null
						&& drug.getLockUsage() == 1) {
					Toast.makeText(context, "该药品用药频率不可修改",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}

		// An empty frequency list is fetched first; takeTimeReset is set to 1 when the fetch is
		// started.
		if (takeTimeItems.size() <= 0) {
			takeTimeReset = 1;
			new getTakeMedicineFrequencyThread().start();
		} else {
			popupTakeTimeDialog();
		}
	}

	private void popupTakeTimeDialog() {
		String takeway = "";
		// If several drugs share the id, the last match decides the take-way.
		for (Drug drug : drugList) {
			if (drug.getDrugId().contentEquals(currentDrugId)) {
				takeway = drug.getTakeway();
			}
		}
		Intent mIntent = new Intent();
		// Drugs taken 外用 get the 外用 frequency list; all others get the oral list.
		if (takeway != null && takeway.contentEquals("外用")) {
			mIntent.putStringArrayListExtra("list", takeTimeItemsWaiyong);
		} else {
			mIntent.putStringArrayListExtra("list", takeTimeItems);
		}
		mIntent.setClass(context, BottomGridViewSelectActivity.class);
		// Request code 17 identifies the frequency chosen on the selector screen.
		startActivityForResult(mIntent, 17);
	}


	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		// Dismisses any open dialogs before the activity is torn down.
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

}
