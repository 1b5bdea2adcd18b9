package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvonor.doctor.adapter.DrugSelectedGridAdapter;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Guardian;
import com.cyvonor.model.Patient;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescriptionAddActivity extends BaseActivity implements View.OnClickListener, WebRequestUtils.CallBack<String> {

    @ViewInject(id = R.id.ev_fullname)
	private EditText fullnameET;

    @ViewInject(id = R.id.ev_guardian_fullname)
    private EditText guardianFullnameET;

    @ViewInject(click = "click", id = R.id.btn_relation)
    private Button relationET;

	private Context context;

	private String fullname;
	private String mobile;
	private String age;
	private String guardianId;
    private String guardianFullname;
    private String guardianRelation;
    private String relationName;
    private ArrayList<Guardian> guardianList;
	private String patientAccountNo;
	private String sex;
	private String diagnosis;
	private String qty;
	private String takeway;
	private String takeTimesDaily;
	private String takeQty;
	private String takeMedicineTime;
	private String processing;
	private String processingUnit;
	private String takeUnit;
    private String advices;
    private boolean updatePatientInfo;
    private String checkDrugTypeMatch;

    private String checkStockZY;
    private boolean unSelectPatient;
    private DialogMsgOpt forceDialog;

    private String drugType;
    private String toDrugType;
    private Integer processingWay;
    private String dataJson;
    private String fuliao;
    private String diabetes;
    private Integer privateClinic;

	private MyHandler handler;

	@ViewInject(id = R.id.ll_recom_drugs)
	private LinearLayout recomDrugRL;
	private DrugBuyAdapter recomAdapter;

    private String inquiryFee;

	List<Drug> drugList = null;

	//当前药剂类型
	private String toDrugTypeForCall;

	/**
	 * 定义列 gridviewy
	 */
	private DrugSelectedGridAdapter drugSelectedAdapter;
	// 当前开药总数
	private int drugQty;

    private ArrayList<ActualPatient> actualPatientList;
    private String actualPatientId;

    @ViewInject(click = "click", id = R.id.tv_inquiry_fee_lab)
    private TextView inquiryFeeLabTV;

	//开药建议
    private String doctorAdvice, currentDrugId;

    private Intent intent;
    private Patient patient;

    private final ArrayList<String> takeUnitItems;
    private ArrayList<String> takeWayList;

	//检查是否有效库存
	private class checkDrugStockAvailThread extends Thread {
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("dataJson", dataJson);
				map.put("drugType", drugType);
 				// Runs on a worker thread and blocks until the gateway answers, so the reply is
 				// handed to the UI thread as message 37 with the raw JSON under "resultJsonStr".
 				// If the post throws, the exception is only printed and no message is sent, so the
 				// screen gets no reply for that check.
 				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/checkDrugZYStock.action", map);
				Message msgObj = handler.obtainMessage(37);
				Bundle bundle = msgObj.getData();
				bundle.putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msgObj);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

    private void initGuardianInfo(){
        // Guardian fields and their views are cleared first, so a patient without a guardian never
        // keeps the previous patient's values.
        guardianId = "";
        guardianFullname = "";
        guardianFullnameET.setText(guardianFullname);
        guardianRelation = "";
        relationET.setText("");
        boolean find = false;
        if( actualPatientList.size() > 0){
            for( ActualPatient o : actualPatientList ){
                // Only the entry whose id equals actualPatientId is used. A blank id matches
                // nothing and leaves the fields cleared.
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
                // The loop stops at the first id match, even when that entry has no guardian
                // object.
                break;
            }
        }
        // If the match carried only a guardianId, the name is looked up in guardianList by that
        // id. Relation fields stay empty in this case.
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

	private void showSoftInput(String target){
        // Only "actualPatient" and "guardian" open the keyboard. Any other target is ignored, and
        // a null target throws.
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
        // The view takes focus before the request, because SHOW_IMPLICIT applies to the focused
        // view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

	private void afterPatientPrescriptionLoaded(String result){
		try {
			if(result != null && result.length() > 0){
				Log.e("获取患者处方药品明细返回值", result);
				JSONObject jsonObject = new JSONObject(result);
				String errorCode = jsonObject.getString("errorCode");
				if(errorCode != null && errorCode.equals("ACK")){
					JSONObject prescriptionJObj = jsonObject.getJSONObject("patientPrescription");
                    // Patient fields are overwritten only when updatePatientInfo is set, and only
                    // for keys present in the reply. Message 36 is sent after every field is
                    // assigned, so its handler sees the full set.
                    if( updatePatientInfo ){
                        if( prescriptionJObj.has("patientAccountNo") ) {
                            patientAccountNo = prescriptionJObj.getString("patientAccountNo");
                        }
                        // A non-blank account number counts as a selected patient. A blank one
                        // leaves unSelectPatient as it was.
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
                    // An empty item list leaves the current drugs untouched and starts no
                    // follow-up request.
                    if( dataList.size() > 0 ){
                        resetDrugData(dataList);
                        String prescriptionType = prescriptionJObj.getString("drugType");
                        // When the loaded prescription already has the screen's drug type, ZCY
                        // goes on to the used-days lookup and every other type goes to the stock
                        // check. A different type is first converted to the current drugType.
                        // checkDrugTypeMatch is cleared so that the converted list simply replaces
                        // the current one.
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
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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

	private void afterCheckStockAvail(String result){
		String errorMsg = "系统异常";
		try {
			Log.e("检查",result);
			JSONObject jsonObject = new JSONObject(result);
			String errorCode = jsonObject.getString("errorCode");
			if(errorCode != null && errorCode.equals("ACK")){
                String outDrugs = jsonObject.getString("outDrugs");
			    // A blank checkStockZY means the stock check was started right after a
			    // prescription was loaded. In that case the returned "dataJson" replaces the whole
			    // drug list. Callers clear checkStockZY before they start the thread, so that they
			    // land in this branch.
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
			        // In the non-blank case the check is the last gate before confirming. A
			        // non-empty outDrugs list blocks the flow with a dialog that only dismisses.
			        // An empty list moves on to the confirm view.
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
				// The ACK paths return here so that the toast below only shows for a non-ACK reply
				// or a parse failure. In those cases errorMsg keeps "系统异常" unless the reply itself
				// supplied "errorMsg".
				return;
			}else{
				errorMsg = jsonObject.getString("errorMsg");
			}
		} catch (Exception e) {

		}
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}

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
                    // Same dispatch as for a patient prescription: a matching type leads to the
                    // used-days lookup or the stock check, and a different type is converted to
                    // the current drugType.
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
            if( UtilString.isBlank(o.getDrugName()) ){
                o.setDrugName(JsonUtil.getJsonStr(jsonObject, "name"));
            }
            // For KLJ items that carry a spec, the processing option is forced empty. Every other
            // item falls back to "常规" when "opt" is missing or empty.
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
            o.setUnitPrice(NumberUtils.numberFormat(JsonUtil.getJsonDouble(jsonObject, "unitPrice"), 3));
            o.setTakeway(JsonUtil.getJsonStr(jsonObject, "takeway"));
            o.setTakeTimes(JsonUtil.getJsonDouble(jsonObject, "takeTimes"));
            String specialUsageJson = JsonUtil.getJsonStr(jsonObject, "specialUsage");
            if( UtilString.isNotBlank(specialUsageJson) ){
                // Full-width commas are normalized first, so "a，b" splits into usage "a" and
                // dosage "b". Only the first two parts are used. A single part sets neither usage
                // nor dosage.
                specialUsageJson = specialUsageJson.replaceAll("，", ",");
                o.setSpecialUsage(specialUsageJson);
                // The explicit "takeTimes" value wins. specialUsage is parsed for it only when
                // that field was absent.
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

    private void showDeptRecommendDrugs(){
		// Department recommendations are only loaded for ZCY. For other types nothing is
		// requested.
		if( drugType.equals("ZCY") ){
			new loadCyDrugsThread().start();
		}
	}

	private class loadCyDrugsThread extends Thread {
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getDeptRecommendDrugs.action", map);
				// An empty reply, like a failed post, ends in message 91. Only a non-empty body is
				// delivered, as message 90.
				if( resultJsonStr!=null && resultJsonStr.length() >0 ){
					Message msgObj = handler.obtainMessage(90);
					Bundle bundle = msgObj.getData();
					bundle.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msgObj);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(91);
			super.run();
		}
	}

	//打开药品说明对话页
	private void gotoDrugInfo(String drugId) {
        Intent intent = new Intent();
        intent.setClass(context, DrugInstructionActivity.class);
        intent.putExtra("drugId", drugId);
        // privateClinic is passed through with the drug id. hideOpt "hideAll" and fromPage "store"
        // set how the instruction page opens.
        intent.putExtra("privateClinic", privateClinic);
        intent.putExtra("hideOpt", "hideAll");
        intent.putExtra("fromPage", "store");
		startActivity(intent);
	}

	private void showExceedBuyLimit(int MaxNum){
		Toast.makeText(context, "超过限购数量", Toast.LENGTH_SHORT).show();
	}

	private void showMsg(String msg, String msgFor){
		if( UtilString.isBlank(msg) ){
			return;
		}
		// When the inquiry fee exceeds the allowed amount, confirming clears the fee and its label
		// and reopens fee input. Other messages show as a plain toast, and a blank message shows
		// nothing.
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
                            o.setOpt(jsonObject_drug.getString("takeway"));
                        }
                        dataList.add(o);
                    }
                }
                // A blank checkDrugTypeMatch means this conversion came from loading a
                // prescription, so the converted list replaces the current one in place. Otherwise
                // the converted drugs and the sold-out names are handed to the adjust screen,
                // which returns under request code 2.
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
                    // Converting from KLJ to ZY resets the processing way to 0. Every other
                    // conversion keeps the current processingWay.
                    if( toDrugType != null && drugType.equals("KLJ") && toDrugType.equals("ZY") ){
                        intent.putExtra("processingWay", 0);
                    }else{
                        intent.putExtra("processingWay", processingWay);
                    }
                    intent.setClass(this, PrescribeAdjustZYV2Activity.class);
                    startActivityForResult(intent, 2);
                }
                // Only a non-ACK reply or a parse failure reaches the toast, which shows the
                // server "errorMsg" when one was given.
                return;
            } else {
                errorMsg = jsonObject.getString("errorMsg");
            }
        } catch (Exception e) {

        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

    private void popupTakewayDialog(String drugId){
        currentDrugId = drugId;
        // A blank drugId means the take-way applies to the whole prescription, so the list opens
        // in the bottom select dialog through the shared intent. A drug id opens the grid selector
        // for that single drug. Both results come back under request code 23.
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

    private void popupTakeUnitDialog(String drugId){
        // currentDrugId is stored so that the result under request code 24 can be applied to that
        // drug.
        currentDrugId = drugId;
        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", takeUnitItems);
        intent.setClass(context, BottomGridViewSelectActivity.class);
        startActivityForResult(intent, 24);
    }
}
