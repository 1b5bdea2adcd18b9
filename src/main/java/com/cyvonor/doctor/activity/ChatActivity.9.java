package com.cyvonor.doctor.activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.cyvonor.doctor.adapter.HorizontalListAdapter;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyListView;
import com.google.gson.Gson;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.presentation.presenter.ChatPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.utils.RecorderUtil;
import com.tencent.qcloud.ui.ChatInput;
import com.tencent.qcloud.ui.VoiceSendingView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView,WebRequestUtils.CallBack<java.lang.String>,View.OnClickListener,QCloudFlashRecognizerListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private ImageView gobackIV;
    private TextView tvChatRemind,moreTV;
    private MyListView listView;
    private TextView nicknameTV;
    private TextView otherInfoTV;
    private ChatInput input;
    private Context context;
    private VoiceSendingView voiceSendingView;
    private ChatAdapter adapter;
    private List<Message> messageList = new ArrayList<Message>();
    private java.lang.String identify;
    private int type;
    private RecorderUtil recorder = null;
    private ChatPresenter presenter;
    private MyHandler handler;
    private int aiAnalysis;
    private Integer msgPosition;
    private Patient patient;

    private java.lang.String groupNo,doctorAccountNo,patientAccountNo;
    private ArrayList<OptionVO> groupList;
    private java.lang.String groupName,groupId;
    private java.lang.String todoOrderNo,todoOrerType,draftId;
    private FinalDb finalDb;
    private RelativeLayout msConfirmRL;
    private HorizontalListAdapter hAdapter;
    private Integer chatTimes,chatRemainTimes;
    private java.lang.String buyDrugMemo;
    private java.lang.String toAccountType;
    private Integer toEditPre;
    private ProgressBar pb2;
    private class GetDraftDetailThread extends Thread {
        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> map = new HashMap<java.lang.String, java.lang.String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("draftId",draftId);
                map.put("patientAccountNo", patientAccountNo);
                java.lang.String remoteUrl = "https://m.clinic.example/gateway/getPrescriptionDraft.action";
                java.lang.String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(remoteUrl, map);
                // Logged before the null check that the other request threads make, so a null
                // response throws here and is swallowed by the catch; message 60 is then never
                // sent.
                Log.e("请求返回",resultStr);
                android.os.Message msg = handler.obtainMessage(60);
                Bundle bundle = new Bundle();
                bundle.putString("resultJsonStr", resultStr);
                msg.setData(bundle);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Thread.run does nothing here because no Runnable was passed, so this call has no
                // effect after a failure.
                super.run();
            }
        }
    }

    private class checkCallInThead extends Thread {
        public void run() {
            super.run();
            try {
                Map<java.lang.String,java.lang.String> postParams = new HashMap<java.lang.String,java.lang.String>();
                postParams.put("fromAccountType","doctor");
                postParams.put("fromAccountNo",doctorAccountNo);
                java.lang.String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/checkCallIn.action",postParams);
                // Nothing is posted when the request returns null, and the UI gets no reply.
                if (resultStr!=null){
                    android.os.Message msgObj = handler.obtainMessage(2114);
                    Bundle data = new Bundle();
                    data.putString("resultJsonStr", resultStr);
                    msgObj.setData(data);
                    handler.sendMessage(msgObj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private class delPrescriptionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> map = new HashMap<java.lang.String, java.lang.String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("prescriptionId",prescriptionId);
                java.lang.String remoteUrl = "https://m.clinic.example/gateway/deleteChatRecordPrescription.action";
                java.lang.String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(remoteUrl, map);
                // A blank response is dropped, so a failed delete leaves toEditPre set and no edit
                // page opens.
                if (!UtilString.isBlank(resultStr)){
                    android.os.Message msg = handler.obtainMessage(30);
                    Bundle bundle = new Bundle();
                    bundle.putString("resultJsonStr", resultStr);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }
        }
    }
    private void refreshChatList(){
        adapter.notifyDataSetChanged();
    }
    /**
     * 加载会话记录
     */
    private void reloadChatRecord(){
        try {
            if(messageList!=null){
                messageList.clear();
            }
            // A new presenter is built for each reload rather than reused.
            presenter = new ChatPresenter(this,identify, type);
            presenter.start();
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }

    }
    /**
     * 滚动到最新会话
     */
    private void updateListViewToLatest(){
        // setSelection takes an item position, but here it is given the list's pixel bottom; this
        // works only when that value reaches past the last item.
        listView.setSelection(listView.getBottom());
    }

    private void updateListViewToPos(int pos){
        listView.smoothScrollToPosition(pos);
    }

    private void updateMessChecked(int pos){
        Message message = messageList.get(pos);
        Log.e("mess check",pos+"=="+"checked=="+message.getChecked());
        // The checked state switches between 1 and null, not between true and false.
        // cancelAIAnalysis clears every message back to null.
        if(message.getChecked()==null){
            message.setChecked(1);
        }else{
            message.setChecked(null);
        }
        adapter.notifyDataSetChanged();
    }

    private void updateVoiceView() {
        // The voice view is updated once a second, with 60 seconds as the cap. Message 1001 calls
        // back here until the handler stops posting it.
        voiceSendingView.updateSeconds(recorder.getCurentSeconds(), 60);
        handler.sendEmptyMessageDelayed(1001, 1000);
    }
    private void gotoAuditPrePage(){
        showLoadingDialog();
        new GetDraftDetailThread().start();
    }
    private void gotoBuyDrugMemo(){
        Intent intent=new Intent(this, DoctorBuyDrugMemoActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("patientInfo", otherInfoTV.getText().toString());
        intent.putExtra("buyDrugMemo", buyDrugMemo==null?"":buyDrugMemo);
        startActivityForResult(intent,216);
    }

    private void gotoRefundConsult(){
        Intent intent=new Intent(this, ConsultRefundActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("patientInfo", otherInfoTV.getText().toString());
        startActivity(intent);
    }

    private void gotoFeedback(){
        java.lang.String accountType=toAccountType;
        // Feedback goes to a patient when the peer's account type is not known.
        if (UtilString.isBlank(accountType)){
            accountType="patient";
        }
        Intent intent = new Intent(this, FeedbackAddActivity.class);
        intent.putExtra("toAccountNo",patientAccountNo);
        intent.putExtra("toAccountType",accountType);
        intent.putExtra("feedbackType","1");
        startActivity(intent);
    }
    private void gotoAIAnalysis(){
        // Entering AI analysis mode shows the message checkboxes and hides the input bar and back
        // arrow. cancelAIAnalysis must undo each of these steps.
        closeAIMenu();
        aiAnalysis = 1;
        showCheckedBtn(true);
        input.showMain(false);
        moreTV.setText("取消");
        gobackIV.setVisibility(View.GONE);
    }

    private void cancelAIAnalysis() {
        // Selections are cleared before the checkboxes are hidden, so the next analysis starts
        // with none chosen.
        if(messageList!=null && messageList.size()>0) {
            for (Message message : messageList) {
                message.setChecked(null);
            }
        }
        aiAnalysis = 0;
        showCheckedBtn(false);
        input.showMain(true);
        moreTV.setText("病历");
        gobackIV.setVisibility(View.VISIBLE);
    }

    private void showCheckedBtn(boolean isShow){
        adapter.setShowChecked(isShow);
        adapter.notifyDataSetChanged();
    }
    private void gotoSelectCase(){
        Intent intent = new Intent(context, DoctorCaseShareActivity.class);
        intent.putExtra("groupNo", identify);
        intent.putExtra("groupName", groupName);
        startActivityForResult(intent,215);
    }

    private  void gotoChatHistory(){
        Intent intent=new Intent(context,ChatHistoryActivity.class);
        intent.putExtra("groupNo",groupNo);
        intent.putExtra("patientAccountNo",patientAccountNo);
        startActivity(intent);
    }

    private void refreshGroupTitle(){
        ChatGroup grp=getChatGroup(identify,doctorAccountNo);
        if (grp==null){
            return;
        }
        // Assistant groups keep their plain title. Other groups get the member count added, for
        // example "Name(5)".
        if (!grp.getGroupType().equals("assistant")){
            nicknameTV.setText(grp.getName()+"("+grp.getMemberNum()+")");
        }
    }

    private void gotoPreEditPage(){
       // Marks that the edit page should open once the draft prescription is deleted; the handler
       // for message 30 reads this flag.
       toEditPre=1;
       gotoPreDel();
    }



    private void gotoPreDel(){
        new delPrescriptionThread().start();
    }



    private void afterGetGroupSuccess(java.lang.String result){
        // The list is cleared before parsing, so a failed or empty response leaves the selector
        // empty rather than stale.
        groupList.clear();
        try {
            JSONObject jsonObj = new JSONObject(result);
            if (jsonObj.has("groups")){
                JSONArray groupArr = jsonObj.getJSONArray("groups");
                for(int i=0;i<groupArr.length();i++){
                    JSONObject groupObj = groupArr.getJSONObject(i);
                    java.lang.String groupName = groupObj.getString("groupName");
                    java.lang.String groupId = groupObj.getString("groupId");
                    OptionVO item = new OptionVO(groupName,"",groupId,"","");
                    // When no group is selected yet, the first group returned becomes selected and
                    // its templates load once; later groups cannot take this branch because
                    // groupId is now set.
                    if(UtilString.isBlank(this.groupId)){
                        item.setSelected("Y");
                        this.groupId = item.getVal();
                        this.groupName = item.getName();
                        getMsgTempById(pb2,false,null,-1);
                    }else if(this.groupId.equals(item.getVal())){
                        item.setSelected("Y");
                    }
                    groupList.add(item);
                }
                hAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }
    private void afterCheckAccountType(java.lang.String result){
        try {
            JSONObject jsonObject = new JSONObject(result);
            java.lang.String errMsg = jsonObject.getString("errorMsg");
            java.lang.String errorCode = jsonObject.getString("errorCode");
            if(TextUtils.equals("ACK", errorCode)){
                java.lang.String accountType=jsonObject.getString("accountType");
                JSONObject userInfo = jsonObject.getJSONObject("data");
                // The server answers with a patient or a doctor under "data". The cached row is
                // replaced, delete before save, so each account keeps only one local copy.
                if(accountType.equals("patient")) {
                    Patient p = new Gson().fromJson(userInfo.toString(), Patient.class);
                    // quotes are doubled so the values stay inside the SQL string literals
                    finalDb.deleteByWhere(Patient.class, "accountNo='" + java.lang.String.valueOf(p.getAccountNo()).replace("'", "''") + "'");
                    p.setDoctorAccountNo(doctorAccountNo);
                    finalDb.save(p);
                    gotoPatientRecordDetail(p);
                }else  if(accountType.equals("doctor")) {
                    Doctor d = new Gson().fromJson(userInfo.toString(), Doctor.class);
                    d.setDoctorAccountNo(doctorAccountNo);
                    // Doctor rows are keyed per logged-in doctor as well, so the same doctor
                    // cached under another login is kept.
                    finalDb.deleteByWhere(Doctor.class, "accountNo='"+java.lang.String.valueOf(d.getAccountNo()).replace("'", "''")+"' and doctorAccountNo='"+java.lang.String.valueOf(doctorAccountNo).replace("'", "''")+"'");
                    finalDb.save(d);
                    gotoDoctorDetail(d);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void loadError(){
        Toast.makeText(context,"获取数据失败",Toast.LENGTH_SHORT).show();
    }
    private void gotoCheckCallIn(){
        new checkCallInThead().start();
    }
    private void afterRewardChatTimes(java.lang.String jsonStr) {
        try {
            JSONObject jsonObject=new JSONObject(jsonStr);
            java.lang.String errMsg=jsonObject.getString("errorMsg");
            // The server's message is shown whether or not the reward succeeded. The remaining
            // count is refreshed only on ACK.
            Toast.makeText(context,errMsg,Toast.LENGTH_SHORT).show();
            java.lang.String errorCode = jsonObject.getString("errorCode");
            if (!TextUtils.equals("ACK", errorCode)) {
                return;
            }
            new loadChatRemindTimesThread().start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A position of -1 means no message was chosen, and msgPosition keeps its old value. Otherwise
     * it stores the slot after the message, e.g. pos 4 gives 5.
     */
    private void resetMsgPosition(int pos){
        if(pos==-1){
            return;
        }else{
            msgPosition = pos+1;
        }
    }
    private void loadMsgByGroupId(){
        getMsgTempById(pb2,false,null,-1);
    }
    private void delBlackListSuccess(java.lang.String result){
        try {
            JSONObject jsonObject=new JSONObject(result);
            java.lang.String errCode=jsonObject.getString("errorCode");
            if (!TextUtils.equals("ACK", errCode)) {
                return;
            }
            // Removing from the blacklist changes the chat state, so the chat is loaded again.
            new loadChatVOThread().start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void afterLoadChatRemainTimes(java.lang.String result){
        try{
            JSONObject jsonObject=new JSONObject(result);
            if (jsonObject.has("chatRemainTimes")){
                chatRemainTimes=jsonObject.getInt("chatRemainTimes");
                // A negative remaining count means unlimited chat, so the counter is hidden. For
                // example, 3 shows "剩余3条".
                if (chatRemainTimes<0){
                    tvChatRemind.setVisibility(View.GONE);
                }else {
                    tvChatRemind.setText("剩余"+chatRemainTimes+"条");
                    tvChatRemind.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void refreshChatRemainTimes(){
        // -1 marks a chat with no limit, and null means the limit is not known yet. Neither one
        // polls the server.
        if (chatTimes!=null&&chatTimes!=-1) {
            new loadChatRemindTimesThread().start();
        }
    }
    private void afterLoadGroupNum(java.lang.String jsonStr){
        try{
            JSONObject jsonObject=new JSONObject(jsonStr);
            if (jsonObject.has("secretPrice")){
                secretPrice = jsonObject.getString("secretPrice");
            }
            if (jsonObject.has("secretTips")){
                secretTips = jsonObject.getString("secretTips");
            }
            if (jsonObject.has("secretNum")){
                secretNum = jsonObject.getString("secretNum");
            }
            JSONArray jsonArray=jsonObject.getJSONArray("orderTypeNums");
            if(jsonArray!=null && jsonArray.length()>0){
                Map<java.lang.String,java.lang.String> waitingOrderTypeNos = new HashMap<java.lang.String,java.lang.String>();
               try{
                   for(int i=0;i<jsonArray.length();i++) {
                       JSONObject obj = jsonArray.getJSONObject(i);
                       java.lang.String orderType = obj.getString("orderType");
                       Integer orderNum = obj.getInt("orderNum");
                       java.lang.String orderId = obj.getString("orderNo");
                       // Entries with a zero order count are skipped, so a type with nothing
                       // waiting never reaches the priority chain.
                       if (orderNum != null && orderNum > 0) {
                           // The phone call count and order number are kept apart from the map
                           // because checkCallIn and the call flow read them separately.
                           if(orderType.equals("consultPhoneCall")){
                               phoneCallNum = orderNum;
                               phoneCallOrderNo = orderId;
                           }
                           waitingOrderTypeNos.put(orderType, orderId);
                       }
                   }
               }catch(Exception e){
               }
                // The else-if chain sets the priority when several order types are waiting: audit
                // draft, then medicine inquiry, phone call, video, and finally medical service.
                // Only the first match is shown in the banner.
                if (waitingOrderTypeNos.containsKey("auditPreDraft")) {
                    // The audit draft's order number also becomes draftId, which
                    // GetDraftDetailThread sends when the banner leads to the audit page.
                    orderNo =draftId= gotoByPriority("auditPreDraft", jsonArray, "待审处方");
                    return;
                } else if (waitingOrderTypeNos.containsKey("medicineInquiry")) {
                    orderNo = gotoByPriority("medicineInquiry", jsonArray, "开药申请");
                    return;
                } else if (waitingOrderTypeNos.containsKey("consultPhoneCall")) {
                    orderNo = gotoByPriority("consultPhoneCall", jsonArray, "电话问诊");
                    return;
                } else if (waitingOrderTypeNos.containsKey("vedioWorkTime")) {
                    orderNo = gotoByPriority("vedioWorkTime", jsonArray, "视频问诊");
                    return;
                } else if(waitingOrderTypeNos.containsKey("prescription")){
                    orderNo = gotoByPriority("prescription", jsonArray, "医疗服务项目");
                    return;
                }
            }
            // Reached only when no type waiting was found, or the order type array is empty; the
            // to-do fields are cleared and the banner is hidden.
            todoOrerType = "";
            todoOrderNo = "";
            msConfirmRL .setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the order number of the first entry of the given type with a positive count and
     * shows the to-do banner for it. Returns an empty string when nothing matches or parsing
     * fails, and the banner is then left unchanged.
     */
    private java.lang.String gotoByPriority(java.lang.String orderType,JSONArray jsonArray,java.lang.String typeName) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                java.lang.String typeTmp = obj.getString("orderType");
                Integer orderNum = obj.getInt("orderNum");
                java.lang.String orderId = obj.getString("orderNo");
                if (orderNum != null && orderNum > 0&&typeTmp.equals(orderType)) {
                    todoOrerType = orderType;
                    todoOrderNo = orderId;
                    todoTV.setText("您有一条待处理事项：" + typeName);
                    showMedicalService=true;
                    msConfirmRL .setVisibility(View.VISIBLE);
                    rlConsultTip.setVisibility(View.GONE);
                    return orderId;
                }
            }
        }catch(Exception e){
        }
        return "";
    }
    private void gotoOrderDetail(java.lang.String todoOrderType,java.lang.String todoOrderNo,java.lang.String accountNo){
        if(todoOrderType.equals("medicineInquiry")){
            Intent intent=new Intent(context,MedicineInquiryDetailActivity.class);
            intent.putExtra("orderNo", todoOrderNo);
            intent.putExtra("patientAccountNo", accountNo);
            startActivity(intent);
        }else if(todoOrderType.equals("consultPhoneCall")){
            Intent intent = new Intent();
            intent.setClass(context, PhoneCallOrderDetailActivity.class);
            intent.putExtra("orderNo", todoOrderNo);
            startActivity(intent);
        }else if(todoOrderType.equals("prescription")){
            Intent intent = new Intent(context, MedicalServiceDetailActivity.class);
            intent.putExtra("orderNo", todoOrderNo);
            startActivity(intent);
        }else if(todoOrderType.equals("vedioWorkTime")){
            Intent intent = new Intent(context, VedioOrderDetailActivity.class);
            intent.putExtra("orderNo", todoOrderNo);
            startActivity(intent);
        }else if(todoOrderType.equals("auditPreDraft")){
            gotoAuditPrePage();
        }
    }
    private void afterSetHandleLater(java.lang.String res){
        try {
            JSONObject jsObj = new JSONObject(res);
            java.lang.String errorCode = jsObj.getString("errorCode");
            if(errorCode.equals("ACK")){
                Toast.makeText(context,"设置成功",Toast.LENGTH_SHORT).show();
                // The handle-later flag is saved locally only after the server has confirmed it.
                if(chatvo!=null){
                    chatvo.setHandleLater(handleLater);
                    saveChatVO(chatvo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void afterAddBlackList(java.lang.String result){
        try {
            JSONObject jsonObj = new JSONObject(result);
            java.lang.String errorCode = jsonObj.getString("errorCode");
            if (errorCode.equals("ACK")) {
                // Group chats use the "group_" prefix and single chats (type other than 2) use
                // "c2c_", which gives the conversation id that gets deleted.
                java.lang.String identifier=type==2?"group_"+patientAccountNo:"c2c_"+patientAccountNo;
                V2TIMManager.getConversationManager().deleteConversation(identifier, new V2TIMCallback() {
                    @Override
                    public void onError(int i, java.lang.String s) {
                        Log.i("imsdk", "failure, code:" + i + ", desc:" + s);
                    }
                    @Override
                    public void onSuccess() {
                        Log.i("imsdk", "success");
                    }
                });
                // The local patient row is removed and a broadcast is sent so patient lists can
                // drop the entry before this screen closes.
                patient=getPatient();
                if (patient!=null){
                    finalDb.delete(patient);
                }
                Intent success = new Intent();
                success.putExtra("patient", patientAccountNo);
                success.setAction("action.deletePatient");
                sendBroadcast(success);
                finish();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showErrorMsg(java.lang.String errMsg){
        // A blank server message falls back to a generic retry prompt.
        if(UtilString.isBlank(errMsg)){
            Toast.makeText(context, "操作失败，请稍候重试", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    private void afterAddMsgTemplate(java.lang.String res){
        try {
            JSONObject jsObj = new JSONObject(res);
            java.lang.String errMsg=jsObj.getString("errorMsg");
            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    private void gotoDiagnosisRecord(){
        Intent intent = new Intent();
        intent.setClass(context, DiagnosisRecordActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("currentActualPatient",currentActualPatient);
        if (UtilString.isNotBlank(groupType)){
            intent.putExtra("groupNo",identify);
            intent.putExtra("groupType",groupType);
            intent.putExtra("groupName",groupName);
        }
        startActivity(intent);
    }
    private void checkDoctorRemind(){
        new getAvailDoctorRemindThread().start();
    }
    private void gotoGeneticTestingDetail(){
        Log.e("report==" , "gotoGeneticTestingDetail");
        Intent intent=new Intent();
        intent.setClass(context, TestReportActivity.class);
        intent.putExtra("patient",patient);
        intent.putExtra("patientAccountNo",patientAccountNo);
        intent.putExtra("businessType", "geneticTest");
        intent.putExtra("apfullName", apfullName);
        intent.putExtra("apSex", apSex);
        intent.putExtra("apAge", apAge);
        intent.putExtra("apMarriage", apMarriage);
        // Group details are passed on only for assistant groups, while gotoDiagnosisRecord passes
        // them for any non-blank group type.
        if (groupType!=null&&groupType.equals("assistant")){
            intent.putExtra("groupNo",identify);
            intent.putExtra("groupType",groupType);
            intent.putExtra("groupName",groupName);
        }
        startActivity(intent);
    }


    private class loadChatRemindTimesThread extends Thread{
        @Override
        public void run() {
            try {
                // With no loaded chat there is no chatId to query, so the thread ends without
                // posting message 109.
                if (chatvo==null||chatvo.getChatId()==null){
                    return;
                }
                Map map = new HashMap<>();
                map.put("fromAccountNo",doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("chatId", chatvo.getChatId()+"");
                java.lang.String remoteUrl = "https://m.clinic.example/gateway/getChatRemainTimes.action";
                java.lang.String resultStr = WebRequestUtils.getInstance(context).synPost(remoteUrl, map);
                if(resultStr!=null){
                    android.os.Message msg = handler.obtainMessage(109);
                    Bundle bundle = new Bundle();
                    bundle.putString("resultJsonStr", resultStr);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


}
