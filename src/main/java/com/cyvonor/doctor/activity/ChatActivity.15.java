package com.cyvonor.doctor.activity;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.cyvonor.model.Drug;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.PrescribeDetail;
import com.cyvonor.model.PrescribeDetailEntity;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * 聊天面板
 */
public class ChatActivity extends FragmentActivity implements ChatView,
        GroupManageMessageView, WebRequestUtils.CallBack<String>,
        View.OnClickListener, QCloudFlashRecognizerListener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    private String prescriptionId="";
    private String toAccountType;
    private String chatMsgId;
    private String rewardOrderId;
    private String msgKey;
    private String patientAccountNo;
    private String doctorAccountNo;
    private String doctorName;
    private String identify;
    private MyHandler handler;
    private Context context;
    private Integer handleLater;
    private String callNum;
    private String groupNo;
    /**
     * Runs on a worker thread and only reports back through handler: 400 after pp is fully built,
     * 401 for a null body, a non-"ACK" errorCode, a missing patientPrescription, or any exception
     * along the way.
     */
    private class LoadDetailThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                map.put("prescriptionId", prescriptionId);
                // synPost blocks, so every request in this class sits in its own Thread and the
                // Activity reacts only to the Message it receives.
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.health.example/gateway/getDoctorPatientPrescriptionDetail.action", map);
                if (resultJsonStr != null) {
                    PrescribeDetailEntity pde = new Gson().fromJson(resultJsonStr, PrescribeDetailEntity.class);
                    // Comparing against the literal "ACK" keeps a null errorCode out of the
                    // success path instead of throwing.
                    if (pde != null && pde.getErrorCode() != null && pde.getErrorCode().equals("ACK")) {
                        PrescribeDetail pd = pde.getPatientPrescription();

                        if (pd != null) {

                            List<Drug> drugList = pd.getItems();

                            // Stays "" when the prescription carries no medicalRecord, so
                            // setActualPatientId never gets null from this path.
                            String outpatientId = "";

                            MedicalRecord chatRecord = pd.getMedicalRecord();
                            if (chatRecord != null) {
                                outpatientId = chatRecord.getActualPatientId();
                            }

                            String uname = "";
                            String mobile = "";
                            String sex = "";
                            String age = "";
                            String ageInfo = "";
                            boolean recordLoaded = false;
                            // The raw JSON is parsed a second time because name, sex and age come
                            // from the nested medicalRecord object when it is present; the Gson
                            // model is only the fallback.
                            try {
                                JSONObject patientPrescription = new JSONObject(resultJsonStr).getJSONObject(
                                        "patientPrescription");
                                if (patientPrescription.has("medicalRecord")) {
                                    // 处方中病历信息的姓名
                                    JSONObject medicalRecord = patientPrescription.getJSONObject("medicalRecord");
                                    uname = JsonUtil.getFieldStringValue("fullName", medicalRecord);
                                    sex = JsonUtil.getFieldStringValue("sex", medicalRecord);
                                    age = JsonUtil.getFieldStringValue("age", medicalRecord);
                                    ageInfo = JsonUtil.getFieldStringValue("ageInfo", medicalRecord);
                                    // This writes the outer field actualPatientStatus from the
                                    // worker thread, before handler sees message 400.
                                    actualPatientStatus = JsonUtil.getFieldIntValue("actualPatientStatus", medicalRecord);
                                    recordLoaded = true;
                                }
                            } catch (Exception e) {
                                // Any parse failure, including a missing "patientPrescription"
                                // object, falls through to the basic prescription fields rather
                                // than aborting the load.
                                recordLoaded = false;
                            }
                            // mobile is only filled in on this fallback path; when medicalRecord
                            // was read, it stays "".
                            if (!recordLoaded) {
                                // 取处方基本信息
                                uname = pd.getPatientName();
                                sex = pd.getSex();
                                age = pd.getAge();
                                ageInfo = pd.getAgeInfo();
                                mobile = pd.getMobile();
                            }



                            String usage = pd.getUsage();
                            String dosage = pd.getDosage();
                            String diagnosis = pd.getDiagnosis();
                            String memo = pd.getMemo();

                            String doctorAdvice = pd.getDoctorAdvice();
                            String takeMedicineTime = pd.getTakeMedicineTime();
                            String drugType = pd.getDrugType();
                            // Concatenating with "" turns a null value into the text "null", which
                            // Integer.valueOf later rejects; that is why the conversions below
                            // each have their own try.
                            String processingWay = "" + pd.getProcessingWay();

                            String qty = "" + pd.getQty();
                            String inquiryFee = "" + pd.getInquiryFee();
                            // This local shadows the outer prescriptionId field, so the id sent in
                            // the request is not changed; pp receives the id the server returned.
                            String prescriptionId = "" + pd.getPrescriptionId();

                            // pp is assigned before its fields are set and before message 400 is
                            // sent; code that reads pp must wait for 400 and not only check for
                            // non-null.
                            pp = new Prescription();
                            pp.setPrescriptionId(prescriptionId);

                            pp.setPatientAccountNo(pd.getPatientAccountNo());

                            pp.setFullname(uname);
                            pp.setMobile(mobile);
                            pp.setSex(sex);
                            pp.setAge(age);
                            pp.setAgeInfo(ageInfo);

                            pp.setUsage(usage);
                            pp.setDosage(dosage);
                            pp.setDiagnosis(diagnosis);
                            pp.setMemo(memo);

                            pp.setDoctorAdvice(doctorAdvice);
                            pp.setTakeMedicineTime(takeMedicineTime);
                            pp.setDrugType(drugType);

                            pp.setExpressNo(pd.getExpressNo());
                            pp.setOrderId(pd.getOrderId());
                            pp.setTakeway(pd.getTakeway());
                            pp.setProcessing(pd.getProcessing());
                            pp.setTakeTimesDaily(pd.getTakeTimesDaily());
                            pp.setTakeQty(pd.getTakeQty());

                            pp.setTakeUnit(pd.getTakeUnit());
                            pp.setActualPatientId(outpatientId);
                            // Each numeric field is converted on its own so that one bad value
                            // leaves only that field unset instead of losing the whole
                            // prescription. For example, qty "3" gives 3, while "null" is logged
                            // and skipped.
                            try {
                                pp.setProcessingWay(Integer.valueOf(processingWay));
                            } catch (Exception dde) {
                                dde.printStackTrace();
                            }
                            try {
                                pp.setQty(Integer.valueOf(qty));
                            } catch (Exception dde) {
                                dde.printStackTrace();
                            }
                            try {
                                pp.setInquiryFee(Double.valueOf(inquiryFee));
                            } catch (Exception dde) {
                                dde.printStackTrace();
                            }

                            // drugList is not null-checked; a null items list throws here and ends
                            // in message 401.
                            for (Drug d : drugList) {
                                // A special usage that contains "适量" replaces the drug's take unit
                                // with that same word, so the unit shown follows the usage text.
                                if (d.getSpecialUsage() != null && d.getSpecialUsage().indexOf("适量") >= 0) {
                                    d.setTakeUnit("适量");
                                }
                            }

                            pp.setItems(drugList);
                            handler.sendEmptyMessage(400);
                            // The return skips the 401 at the bottom; every other path reaches it.
                            return;
                        }
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            handler.sendEmptyMessage(401);
            super.run();
        }
    }
    private Prescription pp;
    private String appVersion;

    /**
     * Sends "handleLater"="1" only when handleLater is set, whatever its value, and omits the key
     * otherwise. A blank reply sends no message, so no callback fires at all.
     */
    private class doctorHandleLaterThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("patientAccountNo", patientAccountNo);
                // A null groupNo is sent as an empty string so the request always carries the key;
                // the delete threads below do the same.
                map.put("groupNo", (groupNo != null ? groupNo : ""));
                if(handleLater != null){
                    map.put("handleLater", "1");
                }

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.health.example/gateway/doctorHandleLater.action", map);
                if (!UtilString.isBlank(resultJsonStr)) {
                    android.os.Message mm = handler.obtainMessage(40);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Looks up the info for identify, the chat peer, not for doctorAccountNo. Only a non-blank
     * reply is delivered, as message 29.
     */
    private class loadDoctorInfoThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", identify);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.health.example/gateway/getDoctorInfoV3.action", map);
                if (!UtilString.isBlank(resultJsonStr)) {
                    android.os.Message mm = handler.obtainMessage(29);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Shares message code 30 with the two delete threads below, so the handler cannot tell from
     * the code alone which request answered.
     */
    private class refundPatientRewardThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("orderId", rewardOrderId);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.health.example/gateway/cancelRewardOrder.action", map);
                if (!UtilString.isBlank(resultJsonStr)) {
                    android.os.Message mm = handler.obtainMessage(30);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * The reply is discarded and nothing is posted to handler, so the screen gets no success or
     * failure signal for this call.
     */
    private class delImgPicThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("toAccountNo", patientAccountNo);
                map.put("msgKey", msgKey);
                map.put("groupNo", (groupNo != null ? groupNo : ""));
                WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.health.example/gateway/delImgChatRecord.action", map);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            super.run();
        }
    }

    private class delChatRecordThread extends Thread {

        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("toAccountNo", patientAccountNo);
                map.put("chatMsgId", chatMsgId);
                map.put("groupNo", (groupNo != null ? groupNo : ""));
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.health.example/gateway/delChatRecord.action", map);
                if (!UtilString.isBlank(resultJsonStr)) {

                    android.os.Message mm = handler.obtainMessage(30);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            super.run();
        }
    }

    private class delPrescriptionThread extends Thread {

        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("prescriptionId", prescriptionId);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.health.example/gateway/deleteChatRecordPrescription.action", map);
                if (!UtilString.isBlank(resultJsonStr)) {
                    android.os.Message mm = handler.obtainMessage(30);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Unlike most threads here, this one always posts: 103 with the reply, which may be null or
     * blank, and 104 with a fixed message only when an exception is thrown.
     */
    private class addPatientToBlackListThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);

                // Uses the context field rather than getApplicationContext(), so context must be
                // set before this thread starts.
                String resultJsonStr = WebRequestUtils.getInstance(context).synPost("https://m.health.example/gateway/doctorAddPatientToBlackList.action", map);
                android.os.Message mm = handler.obtainMessage(103);
                mm.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(mm);
            } catch (Exception ee) {
                ee.printStackTrace();
                android.os.Message mm = handler.obtainMessage(104);
                mm.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(mm);
            }
            super.run();
        }
    }


    private class GetOrderNumThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.health.example/gateway/getToDoListGroupNum.action", map);
                if (resultJsonStr != null) {
                    android.os.Message mm = handler.obtainMessage(107);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Sends 300 with a non-null reply, even an empty one; a null reply or an exception gives 301
     * with a fixed error text.
     */
    private class loadVedioChatInfo extends Thread {
        public void run() {
            super.run();
            try {
                // The local named patientAccountNo actually holds the peer's account type and
                // defaults to "patient" when toAccountType is blank. The account number sent is
                // identify.
                String patientAccountNo = toAccountType;
                if (UtilString.isBlank(toAccountType)) {
                    patientAccountNo = "patient";
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("toAccountType", patientAccountNo);
                map.put("toAccountNo", identify);
                map.put("optType", "caller");
                map.put("opt", "shengwang");

                // A null vedioModel is sent as the text "null".
                map.put("vedioModel", "" + vedioModel);
                // "addByDoctor" is only added when the peer type is patient, including the
                // blank-type default above.
                if (patientAccountNo.equals("patient")) {
                    map.put("addByDoctor", "1");
                }

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.health.example/gateway/getDoctorVedioWorkTimeChatInfo.action", map);
                if (resultJsonStr != null) {
                    android.os.Message mm = handler.obtainMessage(300);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                    return;
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            android.os.Message mm = handler.obtainMessage(301);
            mm.getData().putString("errorMsg", "获取通话信息失败");
            handler.sendMessage(mm);
        }
    }

    /**
     * Only a non-null reply is delivered, as message 2114; a failure stays silent.
     */
    private class checkCallInThead extends Thread {
        public void run() {
            super.run();
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.health.example/gateway/checkCallIn.action", map);
                if (resultJsonStr != null) {
                    android.os.Message mm = handler.obtainMessage(2114);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Always posts: 210 with the reply, which may be null, or 213 with a fixed text when an
     * exception is thrown. orderNo is always sent empty.
     */
    private class bindXPhoneThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);
                map.put("orderNo", "");
                map.put("callNum", callNum);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.health.example/gateway/bindXPhoneNum.action", map);
                android.os.Message mm = handler.obtainMessage(210);
                mm.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(mm);
            } catch (Exception ee) {
                ee.printStackTrace();
                android.os.Message mm = handler.obtainMessage(213);
                mm.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(mm);
            }
            super.run();
        }
    }

    /**
     * Message 117 is always sent; a failed request delivers "" because resultJsonStr starts empty.
     */
    private class checkAvailVedioOrderThread extends Thread {

        public void run() {
            super.run();
            String resultJsonStr = "";
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("patientAccountNo", identify);

                resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.health.example/gateway/checkDoctorPatientVedioOrder.action", map);
                // Log.e throws on a null message, so a null reply lands in the catch and 117
                // carries null.
                Log.e("检查音视频", resultJsonStr);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            android.os.Message mm = handler.obtainMessage(117);
            mm.getData().putString("resultJsonStr", resultJsonStr);
            handler.sendMessage(mm);
        }
    }

    /**
     * Both outcomes use message 41; a failure is marked only by an empty resultJsonStr.
     */
    private class getAvailDoctorRemindThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("toAccountNo", patientAccountNo);
                map.put("toAccountType", "patient");

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.health.example/gateway/getAvailDoctorRemind.action", map);
                if (resultJsonStr != null) {
                    android.os.Message mm = handler.obtainMessage(41);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                    return;
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            android.os.Message mm = handler.obtainMessage(41);
            mm.getData().putString("resultJsonStr", "");
            handler.sendMessage(mm);
            super.run();
        }
    }

    private class addSystemErrorThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                // doctorName and appVersion are joined as they are, so an unset value appears as
                // "null" in the logged text.
                map.put("content", doctorName + "医生，聊天窗口系统异常退出,版本号：" + appVersion);
                // Uses the context field, and the reply is ignored; nothing is posted back to the
                // handler.
                WebRequestUtils.getInstance(context).synPost("https://m.health.example/gateway/addAppSystemErrorLog.action", map);

            } catch (Exception ee) {
                ee.printStackTrace();
            }
            super.run();
        }
    }

    private Integer actualPatientStatus;
    private String actualPatientId;
    private Integer vedioModel;
}
