package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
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
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescriptionAddActivity extends BaseActivity implements
		View.OnClickListener,WebRequestUtils.CallBack<java.lang.String> {
	private Context context;
	private FinalDb finalDb;
	@ViewInject(id = R.id.ev_fullname)
	private EditText fullnameET;
	@ViewInject(click="click",id = R.id.btn_sex)
	private Button sexET;

	@ViewInject(id = R.id.tv_age_info)
	private TextView ageInfoTV;

	@ViewInject(id = R.id.et_age)
	private EditText ageET;
	@ViewInject(id = R.id.tv_prescription_sumary2)
	private TextView summaryTV;
	@ViewInject(id = R.id.et_drug_unit)
	private EditText drugTimesTV;

	@ViewInject(id = R.id.et_processing_times)
	private EditText processingTimesTV;
	@ViewInject(id = R.id.tv_processing_unit)
	private TextView processingUnitTV;
	@ViewInject(id = R.id.tv_total_price)
	private TextView totalPriceTV;
	@ViewInject(id = R.id.tv_process_charges)
	private TextView processChargesTV;
	@ViewInject(id = R.id.tv_process_charges_tips)
	private TextView processChargesTipsTV;
	@ViewInject(id = R.id.tv_usage_tip)
	private TextView usageTipTV;

	@ViewInject(id = R.id.tv_total_weight)
	private TextView totalWeightTV;
	@ViewInject(id = R.id.rl_selected_patient_tip)
	private RelativeLayout selectedPatienetRL;
	@ViewInject(id = R.id.tv_selected_patient)
	private TextView selectedPatienetTV;

	@ViewInject(id = R.id.ll_take_days)
	private LinearLayout takeDaysLL;

	@ViewInject(id = R.id.tv_take_days)
	private TextView takeDaysTV;

	@ViewInject(id = R.id.rl_zy_tips)
	private RelativeLayout zyTipsRL;
	@ViewInject(id = R.id.tv_zy_error_tips)
	private TextView zyTipsTV;

	@ViewInject(click="click",id = R.id.tv_discount)
	private TextView discountTV;

	@ViewInject(id = R.id.rl_discount)
	private RelativeLayout discountRL;

	private DialogMsgOpt forceDialog;
	private DialogSelect existDialog;
	private DrugSelectedGridAdapter drugSelectedAdapter;
	List<Drug> drugList = null;
	private java.lang.String drugType, sbfError, totalWeight, totalPrice,diagnosis,patientAccountNo,
			processingCharges,diabetes,processingTips,processingLab,actualPatientId,inquiryFee;
	private java.lang.String takeQty,takeUnit,takeTimesDaily,takeUnitTips,deliveryTip,takeDays,discountLab,
	sex,age,fullname,groupNo,ageInfo;
	private Integer processingWay,privateClinic;
	private int drugQty, usedDiscountQty;
	private Double deliveryLimit,discountPrice;
	private ArrayList<ActualPatient> actualPatientList;
	private Patient patient;
	private JSONObject draftJson;

	private boolean selectDrugFrist;
	private JSONArray discountsArr;
	private java.lang.String discount;
	private java.lang.String deleteDrugId;
	private java.lang.String unitPrice;
	private java.lang.String fromIndex;

	private final ArrayList<OptionVO> serviceFeeOptions; // 服务费下拉框项目
	private java.lang.String serviceFeeRangeTips,fromPage;
	private java.lang.String checkDrugTypeMatch;
	private java.lang.String dataJson;
	private void popupProcessingDialog() {
		Intent intent = new Intent();
		intent.setClass(context, BottomProcessingSelectActivity.class);
		if(UtilString.isNotBlank(processingLab)){
			// processingLab is "processing,usage"; the part before the first comma is the
			// processing way and the part after it the usage. Extra parts are ignored.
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

	private void confirmDeleteDrug(java.lang.String drugId,java.lang.String drugName) {
		if (existDialog == null || !existDialog.isShowing()) {
			// The id is kept in a field because the listener reads it after this method returns; a
			// second request while the dialog is showing is ignored, so the id cannot be
			// overwritten mid-dialog.
			deleteDrugId=drugId;
			existDialog = new DialogSelect(
					context, "确定删除"+drugName+"吗？", "", "确定",
					"取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
								case R.id.rl_cancel:
									existDialog.dismiss();
									// Cancel does not remove the drug: it calls deleteDrug with
									// qty 1, which keeps the entry and sets its quantity to 1.
									// Only confirm passes 0 and removes it.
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

	private void deleteDrug(java.lang.String drugId, int qty) {
		List<Drug> tempData=new ArrayList<>();
		for (Drug drug : drugList) {
			// Each drug whose id matches is handled, not only the first; other drugs keep their
			// order. Qty 0 drops the drug, any other qty replaces its quantity.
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
		// The list is cleared and refilled in place rather than replaced, so any holder of this
		// same list object sees the new contents.
		drugList.clear();
		drugList.addAll(tempData);
		// drugQty counts distinct drug entries, not summed quantities, and must be set before
		// initSummary reads it.
		drugQty = drugList.size();
		initSummary();
		initGridView();
		refreshDrugQty(drugId);
	}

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

	private void afterLoadActualPatient() {
		try {
			// Runs only when no actual patient id is set and a stored patient exists. Because of
			// this return, the id comparison inside the loop can never match, so the fallback
			// branch below always supplies age and sex.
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
						// The stored row is replaced by delete then save; single quotes in the
						// account number are doubled so they cannot end the SQL string literal.
						finalDb.deleteByWhere(
								Patient.class,
								"accountNo='"
										+ java.lang.String.valueOf(patient.getAccountNo()).replace("'", "''")
										+ "'");
						finalDb.save(patient);


						// A diagnosis already present is kept; only a blank one is filled from the
						// matching patient.
						if(UtilString.isBlank(diagnosis)){
							diagnosis=actual.getLatestDiagnosis();
						}
						if(UtilString.isNotBlank(diagnosis)){
							initDiagnosis();
						}

					}

				}
			}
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

	private void initAgeInfoView(boolean fromActualPatient){
		ageET.setText(age);
		ageET.setVisibility(View.VISIBLE);
		ageInfoTV.setText("");
		ageInfoTV.setVisibility(View.GONE);
		showGuardianInfo();
	}

	private void afterPriceLoaded() {
		if (totalPrice == null) {
			totalPrice = "";
		}
		java.lang.String price="";
		Double priceDouble=null;
		try {
			// Rounds to two places. A blank or unparsable price leaves totalPrice unchanged and
			// priceDouble null, which also hides the delivery tip below.
			priceDouble=NumberUtils.numberFormat(Double.parseDouble(totalPrice), 2);
			price=priceDouble + "";
			totalPrice=price;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		price=totalPrice+"";

		// Drops a trailing ".0" from the display, e.g. "120.0" shows as "120"; "120.5" stays as
		// is.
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
		// Server defaults only fill empty fields, so values the doctor already typed are not
		// overwritten on each price reload.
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
		// The delivery tip appears only when the rounded price is below deliveryLimit and the tip
		// text is non-blank; a null limit hides it.
		if (priceDouble!=null && deliveryLimit != null&&priceDouble < deliveryLimit) {
			selectedPatienetTV.setText(deliveryTip);

			if (UtilString.isBlank(deliveryTip)) {
				selectedPatienetRL.setVisibility(View.GONE);
			} else {
				selectedPatienetRL.setVisibility(View.VISIBLE);
			}
		} else {
			selectedPatienetTV.setText("");
			selectedPatienetRL.setVisibility(View.GONE);
		}

		if (privateClinic != null&&privateClinic==1) {
			java.lang.String optionKey="";
			java.lang.String optionPic="";
			// Looks up the fee option whose display name equals inquiryFee; both the key and the
			// picture are taken from getPic. No match leaves the key empty and skips
			// initInquiryFee.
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
		// Without discount options the discount row is hidden and the chosen discount is cleared.
		// With options it is hidden for any private clinic value above 0 and for assistants; the
		// label is set only in the non-clinic branch.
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

		initDiscountPrice();
		if(UtilString.isBlank(totalWeight)){
			totalWeightTV.setText("");
			totalWeightTV.setVisibility(View.INVISIBLE);
		}else{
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

	private void gotoChat() {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("hideMenu", true);
		// A group number takes precedence: chat type 2 uses the group, otherwise type 1 uses the
		// patient account.
		if (UtilString.isNotBlank(groupNo)) {
			intent.putExtra("identify", groupNo);
			intent.putExtra("type", 2);
		} else {
			intent.putExtra("identify", patientAccountNo);
			intent.putExtra("type", 1);
		}
		startActivityForResult(intent, 1000);

	}

	private void gotoChangeDrugType() {
		showLoadingDialog("处理中");
		checkDrugTypeMatch="Y";
		new checkDrugTypeMatchThread().start();
	}

	private void initSummary() { // 初始化处方摘要信息

		java.lang.String summaryTips="";
		// A null unit price is treated as 0; after formatting, "0.0" stays "0.0" and e.g. "12.345"
		// becomes two decimals.
		if(unitPrice==null){
			unitPrice="0.0";
		}
		try {
			unitPrice=NumberUtils.numberFormat(Double.parseDouble(unitPrice), 2)+"";
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// drugType must not be null here. ZY and KLJ count herbs and show the per-dose price
		// unless privateClinic is 2; other types count kinds and mention special-price boxes only
		// when usedDiscountQty is above 0.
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

	private void returnValidate() {
		// A local draft is saved on leaving only when there are drugs and the screen was not
		// opened from "copyPre".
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
		// RESULT_OK is returned only when drugs were chosen first; otherwise the caller gets the
		// default result.
		if(selectDrugFrist){
			this.setResult(RESULT_OK);
		}
		finish();
	}

	private void delPreDraft() {
		new DelPrescriptionDraftThread().start();
	}
	private void gotoDraftList(){
		Intent intent=new Intent();
		intent.putExtra("drugType", drugType);
		intent.putExtra("processingWay", processingWay);
		intent.putExtra("fullName", fullname);
		// fromIndex must not be null. The patient account is passed on only when the screen was
		// not opened from the index.
		if(!fromIndex.equals("Y")){
			intent.putExtra("patientAccountNo", patientAccountNo);
		}

		intent.putExtra("fromPage", "index");
		// ZY and KLJ open the V2 prescribing screen; every other type opens the older one. Both
		// return under request code 33.
		if(drugType.equals("ZY")||drugType.equals("KLJ")){
			intent.setClass(PrescriptionAddActivity.this, PrescribeZYV2Activity.class);
		}else{
			intent.setClass(PrescriptionAddActivity.this, PrescribeZYActivity.class);
		}
		startActivityForResult(intent, 33);
	}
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

	private void callPreDraft() {
		// Without a draft nothing is restored or recalculated.
		if(draftJson==null){
			return;
		}
		initViewByJson(draftJson);
		Log.e( "calPrescriptionPrice==","cal==1");
		calPrescriptionPrice();
		callDrugUsedDays();
	}

	private void callDrugUsedDays(){
		// Usage days are calculated only for ZCY prescriptions that have at least one drug.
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
}
