package com.cyvonor.doctor.activity;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.cyvonor.doctor.R;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMTextElem;
import com.tencent.qcloud.presentation.presenter.ChatPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.model.ImageMessage;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.ui.ChatInput;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * @Title:     ChatActivity.java
 * @Description:    聊天界面
 */
public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView, WebRequestUtils.CallBack<String>, View.OnClickListener , QCloudFlashRecognizerListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private Context context;

    private ChatInput input;
    private String identify;
    private String doctorAccountNo;

    private ChatPresenter presenter;
    private int type;
    private List<Message> messageList = new ArrayList<>();


    private String prescriptionId = "";


    private DialogSelect existDialog;



    private String rewardOrderId;




    /**
     * Runs off the main thread because synPost blocks. A non-blank reply is handed to the handler
     * as message 30 under "resultJsonStr", so the UI is updated on the main thread. A blank reply
     * or an exception posts nothing, and the message stays in the list.
     */
    private class refundPatientRewardThread extends  Thread{
        public void run(){
            try{
                Map<String,String> map = new HashMap<String,String>();
                map.put("fromAccountNo",doctorAccountNo);
                map.put("fromAccountType","doctor");
                map.put("orderId",rewardOrderId);
                String getRs = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.medchat.example/gateway/cancelRewardOrder.action",map);
                if(!UtilString.isBlank(getRs)){
                    android.os.Message msg = handler.obtainMessage(30);
                    msg.getData().putString("resultJsonStr",getRs);
                    handler.sendMessage(msg);
                }
            }catch (Exception e){
                e.printStackTrace();
                super.run();
            }
        }
    }


    /**
     * Fire-and-forget: the server reply is ignored and nothing reaches the handler. The list is
     * updated by the caller, not here. A null groupNo is sent as an empty string so the map never
     * holds null.
     */
    private class delImgPicThread extends  Thread{
        public void run(){
            try{
                Map<String,String> map = new HashMap<String,String>();
                map.put("fromAccountNo",doctorAccountNo);
                map.put("fromAccountType","doctor");
                map.put("toAccountNo",patientAccountNo);
                map.put("msgKey",msgKey);
                map.put("groupNo",null==groupNo?"":groupNo);
                WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.medchat.example/gateway/delImgChatRecord.action",map);
            }catch (Exception e){
                e.printStackTrace();
                super.run();
            }
        }
    }

    /**
     * delPosition and delMessage hold the single deletion waiting on a server reply, for the
     * handler to finish. A second server-side deletion started before the reply arrives overwrites
     * them.
     */
    private int delPosition;
    private Message delMessage;
    /**
     * Three paths. A reward message is cancelled on the server when it has an order id, otherwise
     * it is only removed locally. A message carrying a prescription id is deleted on the server
     * through delPrescriptionThread. Any other message is recalled on the server only if this
     * doctor sent it and availRecall accepts its timestamp, otherwise it is just removed from the
     * local list.
     */
    private void deleteMsg(int position, Message message, boolean showToEdit) {
        // With a blank rewardOrderId there is no order to cancel, so the message is dropped at
        // once without a request.
        if(isBusinessType(message,"patientReward")){
            if(UtilString.isBlank(rewardOrderId)){
                message.remove();
                messageList.remove(position);
                refreshChatListView(0);
            }else{
                delPosition = position;
                delMessage = message;
                new refundPatientRewardThread().start();
            }
        }else{
            // getPrescriptionFromMsg returns "" for non-custom messages, unparsable JSON or a
            // missing key, so those all fall through to the recall path.
            prescriptionId = getPrescriptionFromMsg(message);
            if(UtilString.isBlank(prescriptionId)){
                V2TIMMessage v2TIMMessage = message.getMessage();
                long msgTimestamp = v2TIMMessage.getTimestamp();
                v2TIMMessage.getSeq();
                long msgRandom = v2TIMMessage.getRandom();

                msgKey = message.getMsgKey();
                final long longMsgRandom = msgRandom;

                // Messages from the other side, or ones past the recall window, are removed only
                // from this device.
                if(!message.getSender().equals(doctorAccountNo)||!availRecall(msgTimestamp)){
                    message.remove();
                    messageList.remove(position);
                    refreshChatListView(0);
                }else{
                    delPosition = position;
                    delMessage = message;


                    // The server identifies the record by the message random value, stored as text
                    // for delChatRecordThread.
                    chatMsgId = longMsgRandom+"";

                    new delChatRecordThread().start();
                    // Only a custom answerByText message restores its content. For any other
                    // message the input is set to an empty string, and a parse error leaves the
                    // input untouched.
                    if (showToEdit) {
                        // 撤回的文字消息内容放回输入框以便重新编辑
                        try{
                            V2TIMCustomElem v2TIMCustomElem = v2TIMMessage.getCustomElem();
                            String customElemStr = new String(v2TIMCustomElem.getExtension(),"utf-8");
                            StringBuffer resultBuffer = new StringBuffer();
                            if(!UtilString.isBlank(customElemStr)){
                                JSONObject msgJson = new JSONObject(customElemStr);
                                if(msgJson.has("businessType")) {
                                    String type = msgJson.getString("businessType");
                                    if (type != null && type.equals("answerByText")) {
                                        resultBuffer.append(msgJson.getString("content"));
                                    }
                                }
                            }

                            input.setText(resultBuffer.toString());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                // Element type 3 is an image in the IM SDK. The stored picture is deleted for
                // every image on this path, whether the message was recalled on the server or only
                // removed locally.
                if (v2TIMMessage.getElemType() == 3) {
                    //如果是图片消息，调用删除图片接口

                    new delImgPicThread().start();
                }
            }else {
                delPosition = position;
                delMessage = message;

                new delPrescriptionThread().start();
            }
        }
    }

    private String chatMsgId;
    private String msgKey;

    private class delPrescriptionThread extends  Thread{
        public void run(){
            try{
                Map<String,String> map = new HashMap<String,String>();
                map.put("fromAccountNo",doctorAccountNo);
                map.put("fromAccountType","doctor");
                map.put("prescriptionId",prescriptionId);
                String getRs = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.medchat.example/gateway/deleteChatRecordPrescription.action",map);
                if(!UtilString.isBlank(getRs)){
                    android.os.Message msg = handler.obtainMessage(30);
                    msg.getData().putString("resultJsonStr",getRs);
                    handler.sendMessage(msg);
                }
            }catch (Exception e){
                e.printStackTrace();
                super.run();
            }
        }
    }

    /**
     * Saving happens only through the confirm button. Cancel just closes the dialog.
     */
    private void confirmToQuickReply(String content){
        existDialog = new DialogSelect(context, "确定保存为快捷回复吗？", "",
                "确定", "取消",
                new View.OnClickListener(){
                    public void onClick(View v){
                        switch (v.getId()){
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                submitToQuickReply(content);
                                break;
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                        }
                    }
                });
        existDialog.show();
    }

    /**
     * Saved under template group "1". The reply comes back asynchronously through this activity's
     * CallBack.
     */
    private void submitToQuickReply(String content){
        Map<String,String> map = new HashMap<String,String>();
        map.put("fromAccountNo",doctorAccountNo);
        map.put("content",content);
        map.put("groupId","1");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.medchat.example/gateway/addDoctorMsgTemplates.action",map,this);
    }

    /**
     * Plain text elements (type 1) always count. Custom elements (type 2) count only with
     * businessType "answerByText". Any parse failure yields false.
     */
    private boolean isTextMsg(Message message){
        try{
            V2TIMMessage v2TIMMessage = message.getMessage();
            if(v2TIMMessage.getElemType() == 1){
                return true;
            }else if(v2TIMMessage.getElemType() == 2){
                V2TIMCustomElem v2TIMCustomElem = v2TIMMessage.getCustomElem();
                String customElemStr = new String(v2TIMCustomElem.getExtension(),"utf-8");
                if(!UtilString.isBlank(customElemStr)){
                    JSONObject msgJson = new JSONObject(customElemStr);
                    if(msgJson.has("businessType")){
                        String type = msgJson.getString("businessType");
                        if(type!=null&&type.equals("answerByText")){
                            return true;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * For custom elements the JSON "content" field wins. The description is used only when the
     * extension is blank. Failures and other element types give an empty string, never null.
     */
    private String getMsgContent(Message message){
        StringBuffer content = new StringBuffer();
        try{
            V2TIMMessage v2TIMMessage = message.getMessage();
            if(v2TIMMessage.getElemType() == 1){
                V2TIMTextElem textElem = v2TIMMessage.getTextElem();
                String msgContent = textElem.getText();
                content.append(msgContent);
            }else if(v2TIMMessage.getElemType() == 2){
                V2TIMCustomElem v2TIMCustomElem = v2TIMMessage.getCustomElem();
                String customElemStr = new String(v2TIMCustomElem.getExtension(),"utf-8");
                if(!UtilString.isBlank(customElemStr)){
                    JSONObject msgJson = new JSONObject(customElemStr);
                    if(msgJson.has("content")){
                        content.append(msgJson.getString("content"));
                    }
                }else if(!UtilString.isBlank(v2TIMCustomElem.getDescription())){
                    content.append(v2TIMCustomElem.getDescription());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return content.toString();
    }
    private String getPrescriptionFromMsg(Message message){
        try{
            V2TIMMessage v2TIMMessage = message.getMessage();
            if(v2TIMMessage.getElemType() == 2){
                V2TIMCustomElem v2TIMCustomElem = v2TIMMessage.getCustomElem();
                String customElemStr = new String(v2TIMCustomElem.getExtension(),"utf-8");
                if(!UtilString.isBlank(customElemStr)){
                    JSONObject msgJson = new JSONObject(customElemStr);
                    if(msgJson.has("patientPrescriptionId")){
                        return msgJson.getString("patientPrescriptionId");
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Generic form of getPrescriptionFromMsg. Returns "" when the message is not custom, the key
     * is absent or parsing fails.
     */
    private String getItemValueFromMsg(Message message,String item){
        try{
            V2TIMMessage v2TIMMessage = message.getMessage();
            if(v2TIMMessage.getElemType() == 2){
                V2TIMCustomElem v2TIMCustomElem = v2TIMMessage.getCustomElem();
                String customElemStr = new String(v2TIMCustomElem.getExtension(),"utf-8");
                if(!UtilString.isBlank(customElemStr)){
                    JSONObject msgJson = new JSONObject(customElemStr);
                    if(msgJson.has(item)){
                        return msgJson.getString(item);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }



    /**
     * The comparison is exact and case-sensitive. Non-custom messages and malformed JSON are never
     * matched.
     */
    private boolean isBusinessType(Message message,String businessType){
        try{
            V2TIMMessage v2TIMMessage = message.getMessage();

            if(v2TIMMessage.getElemType() == 2){
                V2TIMCustomElem v2TIMCustomElem = v2TIMMessage.getCustomElem();
                String customElemStr = new String(v2TIMCustomElem.getExtension(),"utf-8");
                if(!UtilString.isBlank(customElemStr)){
                    JSONObject msgJson = new JSONObject(customElemStr);

                    if(msgJson.has("businessType")){
                        String type = msgJson.getString("businessType");
                        if(type!=null&&type.equals(businessType)){
                            return true;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 发送图片
     */
    private void sendImageMsg(String path){
        // A blank path is ignored silently. A missing or empty file, or one over 100 * 1024 * 1024
        // = 104857600 bytes, shows a toast instead of sending.
        if (UtilString.isBlank(path))
            return;
        File file = new File(path);
        if(!file.exists() || file.length() <= 0){
            Toast.makeText(this,getString(R.string.chat_file_not_exist), Toast.LENGTH_SHORT).show();
        }
        else if(file.length() > 100 * 1024 * 1024){
            Toast.makeText(this,getString(R.string.chat_file_too_large), Toast.LENGTH_SHORT).show();
        }
        else{
            Message mMessage = new ImageMessage(path, true);
            // The send goes to the presenter for the current conversation type and peer. The
            // result arrives through the ChatView callbacks.
            presenter.sendMessage(type,identify, mMessage.getMessage());
        }
    }
}
