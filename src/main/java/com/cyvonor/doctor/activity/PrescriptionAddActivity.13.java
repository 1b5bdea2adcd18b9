package com.cyvonor.doctor.activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescriptionAddActivity extends BaseActivity implements View.OnClickListener,
        WebRequestUtils.CallBack<String> {

    private Patient patient;
    private FinalDb finalDb;
    private MyHandler handler;
    private ArrayList<ActualPatient> actualPatientList;
    // 处方请求关键字
    private String doctorAccountNo, patientAccountNo, prescriptionId, selectedPreIds;
    private String dataJson, drugType, qty;
    private Integer privateClinic;
    private String drugPrice, totalPrice, unitPrice, inquiryFee, sbfError;
    /**
     * usedDiscountQty is a primitive int, so it starts at 0 before any price reply arrives.
     */
    private int usedDiscountQty;// 使用了折扣的库存数
    private String oriDrugPrice, totalWeight;
    // 煎药费
    private Integer processingWay;// 煎法
    private String processingCharges;
    private String processingTips;
    private String takeQty, takeUnit, takeTimesDaily, takeUnitTips;
    // 折扣
    private JSONArray discountsArr;
    private String discount;// 折扣
    private String discountLab;// 折扣标识
    private Double discountPrice;
    private Long defaultDiscountId;
    private String deliveryTip, takeDays;
    private Double deliveryLimit;
    private Double totalCommission;
    // 诊疗费
    private String serviceFeeRange, serviceFeeRangeTips;
    private String serviceFeeDesc;
    /**
     * These lists are final and refilled in place from the price thread, so references held
     * elsewhere see the new options.
     */
    private final ArrayList<OptionVO> serviceFeeOptions = new ArrayList<OptionVO>();
    private final ArrayList<String> serviceFeeList = new ArrayList<String>();
    // 用法
    private List<String> usageList, dosageList;
    // 询问处方价格的线程
    private class GetPriceThread extends Thread{
        public void run(){
        	String errorMsg="";
        	String result="";
        	try {           		
        		Map<String,String> params = new HashMap<String, String>();
        		params.put("fromAccountNo", doctorAccountNo);
        		params.put("qty", ""+qty);
        		params.put("drugType", drugType);
        		if (inquiryFee != null) {
        			params.put("inquiryFee", ""+inquiryFee);
				}

                // Because && binds tighter than ||, "ZY" always sends processingWay, while "KLJ"
                // sends it only when processingWay is 3.
                if (drugType != null && (drugType.equals("ZY") || (drugType.equals("KLJ"))
                        && processingWay != null && (processingWay.intValue() == 3))){
                    params.put("processingWay", "" + String.valueOf(processingWay));
                }
        		params.put("dataJson", dataJson != null? dataJson : "");
        		params.put("takeQty", takeQty != null? takeQty : "");
                params.put("takeTimesDaily", takeTimesDaily != null? takeTimesDaily : "");
        		if (privateClinic != null) {
        			params.put("privateClinic", ""+String.valueOf(privateClinic));
				}
        		if (defaultDiscountId != null) {
        			params.put("discountId", ""+String.valueOf(defaultDiscountId));
        		}
        		// This tells the server which version of the service-fee options to return. The
        		// parsing below expects the serviceFees array that comes with it.
        		params.put("serviceFeeOpt", "v2");// 诊疗费选项版本
        		// The timeout is set on the shared WebRequestUtils instance, so it also applies to
        		// any later request made through getInstance.
        		WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15000);
                String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/calPrescription.action", params);
                // Message 8 has no case in MyHandler, but handleMessage hides the loading dialog
                // for every message. Sending it right after the request returns closes the dialog
                // before any parsing, whether the parse later succeeds or fails.
                handler.sendEmptyMessage(8);
                // An empty or null body is treated as a price error (case 2), not as success.
                if (responseStr != null && responseStr.length()>0) {
    				Log.e("获取处方价格返回值", responseStr);
    				JSONObject jsonObject = new JSONObject(responseStr);
        			String code = jsonObject.getString("errorCode");
        			errorMsg = jsonObject.getString("errorMsg");
        			result = JsonUtil.getJsonStr(jsonObject, "result");
        			// Any errorCode other than "ACK" goes to the error branch with the server's
        			// errorMsg and result.
        			if (code != null && code.equals("ACK")) {
        				drugPrice = jsonObject.getString("drugPrice");
                        totalPrice = jsonObject.getString("totalPrice");
        				unitPrice = jsonObject.getString("unitPrice");
                        sbfError = "";
                        if (jsonObject.has("sbfError")){
                            sbfError = jsonObject.getString("sbfError");
                        }
                        // 使用了折扣的库存数
                        if (jsonObject.has("usedDiscountQty")){
                            usedDiscountQty = jsonObject.getInt("usedDiscountQty");
                        }else {
                            usedDiscountQty = 0;
                        }
                        // 原药品费用
                        if (jsonObject.has("oriDrugPrice")){
                            oriDrugPrice = jsonObject.getString("oriDrugPrice");
                        }else {
                            oriDrugPrice = "";
                        }
                        if (jsonObject.has("totalWeight")){
                            // 获取处方总克数
                            totalWeight = jsonObject.getString("totalWeight");
                        }else {
                            totalWeight = "";
                        }
        				if (jsonObject.has("processingTips")){
        					// 获取煎药提示
        					processingTips = jsonObject.getString("processingTips");
        				}else {
        					processingTips = "";
						}
                        if (jsonObject.has("processingCharges")){
                            // 获取煎法费用
                            processingCharges = jsonObject.getString("processingCharges");
                        }else {
                            processingCharges = "";
                        }
                        // takeQty and takeTimesDaily are sent as request parameters and then
                        // overwritten here, so the next price request sends the server's defaults.
                        // An absent key resets them to "".
                        if (jsonObject.has("takeQty")){
                            // 默认剂量
                            takeQty = jsonObject.getString("takeQty");
						}else {
							takeQty = "";
						}
						if (jsonObject.has("takeUnit")){
							// 默认剂量单位
							takeUnit = jsonObject.getString("takeUnit");
						}else {
							takeUnit = "";
						}
                        if (jsonObject.has("takeTimesDaily")){
							// 默认每日次数
							takeTimesDaily = jsonObject.getString("takeTimesDaily");
						}else {
							takeTimesDaily = "";
						}
                        if (jsonObject.has("takeUnitTips")){
							// 剂量单位提示
							takeUnitTips = jsonObject.getString("takeUnitTips");
						}else {
							takeUnitTips = "";
						}
                        if (jsonObject.has("takeDays")){
							// 默认天数
							takeDays = jsonObject.getString("takeDays");
						}else {
							takeDays = "";
						}
        				if (jsonObject.has("deliveryTip")){
        					// 获取配送方式提示
        					deliveryTip = jsonObject.getString("deliveryTip");
        				}else {
        					deliveryTip = "";
						}
                        // deliveryLimit and totalCommission fall back to 0.0 when absent, so they
                        // are never null after a successful reply.
                        if (jsonObject.has("deliveryLimit")) {
                            deliveryLimit = jsonObject.getDouble("deliveryLimit");
                        }else {
                            deliveryLimit = 0.0;
                        }
                        if (jsonObject.has("totalCommission")) {
                            totalCommission = jsonObject.getDouble("totalCommission");
                        }else {
                            totalCommission = 0.0;
                        }
        				// discountsArr is set to null when absent, so readers must handle null
        				// rather than an empty array.
        				if (jsonObject.has("discounts")) {
                            discountsArr = jsonObject.getJSONArray("discounts");
						}else {
                            discountsArr = null;
						}
                        // If discountJson is absent, discountPrice, discount and discountLab keep
                        // whatever the last successful response set.
                        if (jsonObject.has("discountJson")) {
                            JSONObject disJsonobj = jsonObject.getJSONObject("discountJson");
                            if (disJsonobj != null) {
                                discountPrice = JsonUtil.getJsonDouble(disJsonobj, "discountPrice");
                                discount = JsonUtil.getJsonStr(disJsonobj, "discount");
                                discountLab = JsonUtil.getJsonStr(disJsonobj, "title");
                            }
						}
                        // Both messages go to the same looper in order, so the discount price
                        // (995) is refreshed before afterPriceLoaded runs for message 1.
                        handler.sendEmptyMessage(995);
                        // 诊疗费
                        try {
                            // The lists are cleared before the serviceFees check, so a response
                            // without serviceFees leaves both lists empty rather than holding the
                            // previous options.
                            serviceFeeList.clear();
                            serviceFeeOptions.clear();
                            if (jsonObject.has("serviceFees")) {
                                initMedicalServiceFee(jsonObject.getJSONArray("serviceFees"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Unlike the fields above, these three keep their previous values when the
                        // key is absent from the response.
                        if (jsonObject.has("serviceFeeDesc")) {
                            serviceFeeDesc = jsonObject.getString("serviceFeeDesc");
                        }
                        if (jsonObject.has("serviceFeeRange")) {
                            serviceFeeRange = jsonObject.getString("serviceFeeRange");
                        }
                        if (jsonObject.has("serviceFeeRangeTips")) {
                            serviceFeeRangeTips = jsonObject.getString("serviceFeeRangeTips");
                        }
						handler.sendEmptyMessage(1);
        			}else {
        				// A non-ACK reply and an empty reply both go to case 2. The empty case
        				// sends errorMsg and result as empty strings.
        				Message msg = handler.obtainMessage(2);
        				msg.getData().putString("errorMsg", errorMsg);
        				msg.getData().putString("result", result);
            			handler.sendMessage(msg);
                    }
        		}else {
        			Message msg = handler.obtainMessage(2);
        			msg.getData().putString("errorMsg", errorMsg);
        			msg.getData().putString("result", result);
        			handler.sendMessage(msg);
        		}
        	} catch (Exception e) {
        		// Any failure, including malformed JSON or a missing errorCode or errorMsg key,
        		// replaces the server text with this generic message. result keeps whatever was
        		// parsed before the failure.
        		errorMsg = "服务器异常，请稍后重试";
        		e.printStackTrace();
        		
        		Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", errorMsg);
				msg.getData().putString("result", result);
    			handler.sendMessage(msg);    			
        	}
            // Thread was created without a Runnable, so super.run() does nothing here. The price
            // result is delivered only through the handler messages above.
            super.run();
        }
    }
    
    // 获取用法的线程
    private class GetUsageThread extends Thread{
        public void run(){
        	try {
        		Map<String,String> params = new HashMap<String, String>();
        		params.put("drugType", drugType);
                params.put("processingWay", "" + String.valueOf(processingWay));
        		String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getUsageInfo.action", params);
        		if (responseStr != null && responseStr.length() >0) {
        			Log.e("获取Usage返回值", responseStr);
        			JSONObject jsonObject = new JSONObject(responseStr);
        			JSONArray jsonArray = jsonObject.getJSONArray("usages");
        			// An empty usages array leaves the current list untouched rather than clearing
        			// it. A missing key throws and is only logged.
        			int nLen = jsonArray.length();
        			if (nLen > 0) {
        				usageList.clear();
                        for (int i = 0; i < nLen; i++) {
							usageList.add(jsonArray.getString(i));
						}
        			}

        		}

        	} catch (Exception e) {
        		e.printStackTrace();
        	}
            super.run();
        }
    }
    
    // 获取剂量的线程
    private class GetDosageThread extends Thread{
        public void run(){
        	try {
        		Map<String,String> params = new HashMap<String, String>();
        		params.put("drugType", drugType);
                params.put("processingWay", "" + String.valueOf(processingWay));
        		String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getDosageInfo.action", params);
        		if (responseStr != null && responseStr.length() >0) {
        			Log.e("获取Dosage返回值", responseStr);
        			JSONObject jsonObject = new JSONObject(responseStr);
        			// The dosage reply is read from the "usages" key, the same key the usage reply
        			// uses.
        			JSONArray jsonArray = jsonObject.getJSONArray("usages");
        			int nLen = jsonArray.length();
        			if (nLen > 0) {
        				// As with usages, the list is replaced only when the reply has at least
        				// one entry.
        				dosageList.clear();
                        for (int i = 0; i < nLen; i++) {
							dosageList.add(jsonArray.getString(i));
						}
        			}          			
        		}   			
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
            super.run();
        }
    }
    
    // 获取就诊人的线程
    private class LoadActualPatientThread extends Thread{
        public void run(){
        	try {
        		// These returns leave run before message 11 is sent, so afterLoadActualPatient
        		// does not run when either account number is empty.
        		if (TextUtils.isEmpty(patientAccountNo)) {
        			return;
				}
        		if (TextUtils.isEmpty(doctorAccountNo)) {
        			return;
				}
        		Map<String,String> params = new HashMap<String, String>();
        		params.put("doctorAccountNo", doctorAccountNo);
        		params.put("patientAccountNo", patientAccountNo);
        		
                String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getDoctorActualPatientsV2.action", params);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("获取就诊人返回值", responseStr);
                    JSONObject jsonObject = new JSONObject(responseStr);
                    String code = jsonObject.getString("errorCode");
                    if (code != null && code.equals("ACK")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("actualPatients");
                        int nLen = jsonArray.length();
                        // The list and the local table are replaced only when at least one patient
                        // arrives. An empty array keeps the previously cached patients.
                        if (nLen > 0) {
                        	actualPatientList.clear();
                        	// Stored rows are deleted before the new ones are saved, so the table
                        	// holds only the latest server list.
                        	deleteActualPatient();
                        	for (int i = 0; i < nLen; i++) {                    		
                        		JSONObject obj = jsonArray.getJSONObject(i);
                        		
                        		Gson gson = new Gson();
                        		
								ActualPatient actualPatient = gson.fromJson(obj.toString(),ActualPatient.class);

								if (actualPatient != null) {
                                    // 就诊人保存时添加患者账号标识
                                    actualPatient.setPatientAccountNo(patientAccountNo);
									actualPatientList.add(actualPatient);

	                                finalDb.save(actualPatient);
								}
							}                   		
                        }
                    }
                    // 加载监护人信息
                    handler.sendEmptyMessage(996);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent after the try block, so afterLoadActualPatient runs even when the request or
            // parsing throws.
            handler.sendEmptyMessage(11);
            super.run();
        }
    }

    // 获取患者处方详情的线程
    private class GetDoctorPatientPrescriptionThread extends Thread{
        public void run(){
            try {
                Map<String,String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("prescriptionId", prescriptionId);

                String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getDoctorPatientPrescriptionDetail.action", params);

                // The raw reply, which may be null or empty, is passed through unchecked.
                // afterPatientPrescriptionLoaded must handle both. If the request throws, no
                // message is sent and the loading dialog stays open.
                Message msg = handler.obtainMessage(34);
                msg.getData().putString("resultJsonStr", responseStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    // 根据选择的处方获取明细的线程
    private class GetPrescriptionDetailThread extends Thread{
        public void run(){
            try {
                Map<String,String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", doctorAccountNo);
                // Null ids are sent as "" so the request always carries both keys.
                params.put("prescriptionId",prescriptionId != null? prescriptionId : "");
                params.put("selectedPreIds",selectedPreIds != null? selectedPreIds : "");

                String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getPrescriptionDetail.action", params);

                // Same contract as message 34: the raw reply is forwarded and parsed on the UI
                // thread.
                Message msg = handler.obtainMessage(35);
                msg.getData().putString("resultJsonStr", responseStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * The handler is static and holds only a weak reference, so queued messages from the worker
     * threads do not keep a finished activity alive.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescriptionAddActivity> mActivity;

        MyHandler(PrescriptionAddActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	PrescriptionAddActivity theActivity = mActivity.get();
        	// Messages that arrive after the activity has been collected are dropped.
        	if (theActivity == null) {
        		return;
        	}
            // Every message, including ones with no matching case such as 8, closes the loading
            // dialog first.
            theActivity.hideLoadingDialog();

            // These locals are reused across cases. Each case reads only the bundle keys its
            // sender puts.
            String errorMsg, result;
            switch (msg.what) {
                case 220:
                    String drugId = msg.getData().getString("deleteDrugId");
                    String drugName = msg.getData().getString("deleteDrugName");
                    theActivity.confirmDeleteDrug(drugId, drugName);
                    break;
                case 1: // 计算处方价格成功
                    theActivity.afterPriceLoaded();
                    break;
                case 995: // 刷新折扣价格
                    theActivity.initDiscountPrice();
                    break;
                case 2: // 计算处方价格错误
                    errorMsg = msg.getData().getString("errorMsg");// 获取消息
                    result = msg.getData().getString("result");
                    theActivity.showMsg(errorMsg, result);
                    break;
                case 3:
                    theActivity.showKeybord();
                    break;
                case 20:
                    theActivity.showInquiryFeeSelect();
                    break;
                case 23:// 快速选择用法
                    drugId = msg.getData().getString("drugId");
                    theActivity.popupTakewayDialog(drugId);
                    break;
                case 26:
                    theActivity.afterSelectTakeway();
                    break;
                case 24:// 快速选择剂量
                    drugId = msg.getData().getString("drugId");
                    theActivity.popupTakeUnitDialog(drugId);
                    break;
                case 21:
                    theActivity.popupTakeTimeDialog();
                    break;
                case 13:
                    drugId = msg.getData().getString("drugId");
                    theActivity.showTakeTimeSelectForXY(drugId);
                    break;
                case 998:
                    String fieldName = msg.getData().getString("fieldName");
                    theActivity.showSoftInput(fieldName);
                    break;
                case 11:
                    theActivity.afterLoadActualPatient();
                    break;
                case 22:
                    drugId = msg.getData().getString("drugId");
                    theActivity.refreshDrugQty(drugId);
                    break;
                case 12:
                    drugId = msg.getData().getString("drugId");
                    theActivity.refreshDrugSelectedGrid(drugId);
                    break;
                case 98:
                    theActivity.refreshListImg();
                    break;
                case 4:
                    theActivity.showDeptRecommendDrugs();
                    break;                  
                case 14:
                    theActivity.toPrescriptionConfirmView();
                    break;
                case 15:
                	errorMsg = msg.getData().getString("errorMsg");
                    theActivity.hasDrugOutOfStock(errorMsg);
                    break;
                case 16:
                    errorMsg = msg.getData().getString("errorMsg");
                    theActivity.checkDrugStockError(errorMsg);
                    break;
                case 996:
                    theActivity.loadGuardians();
                    break;
                case 997:
                    theActivity.afterLoadGuardians();
                    break;
                case 92:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.parseDrugUseDays(result);
                    break;
                case 90:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.parseDrugs(result);
                    break;
                case 91:
                    theActivity.hideRecommendDrug();
                    break;
                case 25:
                    drugId = msg.getData().getString("drugId");
                    theActivity.gotoDrugInfo(drugId);
                    break;
                case 215:// 药房药品分类检测
                    theActivity.afterCheckDrugType(msg.getData().getString("responseStr"));
                    break;
                case 222:
                    // 每日最大购买量控制
                    theActivity.showExceedBuyLimit(msg.getData().getInt("buyLimit"));
                    break;
                case 36:
                    // 初始化就诊人信息
                    theActivity.initPatientInfoView();
                    break;
                case 37:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterCheckStockAvail(result);
                    break;
                case 101:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterCheckDrugDiscount(result);
                    break;
                case 34:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterPatientPrescriptionLoaded(result);
                    break;
                case 35:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterPrescriptionDetailLoaded(result);
                    break;
                case 33:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterCheckDraftNum(result);
                    break;
                case 32:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterGetDraft(result);
                    break;
                case 31:
                    result = msg.getData().getString("resultJsonStr");
                    theActivity.afterDelDraft(result);
                    break;
            }
        }
    }
}
