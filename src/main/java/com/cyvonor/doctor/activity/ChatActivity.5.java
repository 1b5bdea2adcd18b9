package com.cyvonor.doctor.activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.cyvonor.doctor.R;
import com.cyvonor.model.Patient;
import com.cyvonor.model.VoiceMsgText;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMImageElem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.presentation.presenter.ChatPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.CustomMessage;
import com.tencent.qcloud.timchat.model.FileMessage;
import com.tencent.qcloud.timchat.model.ImageMessage;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;
import com.tencent.qcloud.timchat.model.TextMessage;
import com.tencent.qcloud.timchat.model.VideoMessage;
import com.tencent.qcloud.timchat.model.VoiceMessage;
import com.tencent.qcloud.timchat.utils.RecorderUtil;
import com.tencent.qcloud.ui.ChatInput;
import com.tencent.qcloud.ui.VoiceSendingView;
import com.zaaach.toprightmenu.MenuItem;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.FinalDb;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面
 */
public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView,
        WebRequestUtils.CallBack<java.lang.String>, View.OnClickListener, QCloudFlashRecognizerListener, ActivityCompat.OnRequestPermissionsResultCallback
{
    private ChatPresenter presenter;
    private ChatInput input;
    private List<Message> messageList = new ArrayList<>();
    private Context context;
    private RecorderUtil recorder = null;
    private MyHandler handler;
    private ChatAdapter adapter;
    private int type;
    private java.lang.String identify;	//用户id
    private Message quoteMsg;
    private java.lang.String quoteNickname;
    private java.lang.String quoteContent;
    private java.lang.String quoteType;	//text,image,voice,link,prescription或业务类型
    private java.lang.String quoteLink;
    private java.lang.String quoteMsgKey;
    private java.lang.String quoteTypeName;
    private java.lang.String rewardOrderId;
    private JSONObject quoteExtJson;	//引用内容的json数据
    private ClipboardManager myClipboard;
    private VoiceSendingView voiceSendingView;
    private Patient patient;
    private java.lang.String doctorAccountNo;		//医生的accountNo
    private Integer isAssistant;		//是否是助手
    private Integer chatAvail;			//是否允许引用
    private java.lang.String patientAccountNo;
    private FinalDb finalDb;
    private java.lang.String prescriptionId = "";
    private int delPosition;
    private Message delMessage;

    @Override
    public void sendText(){
        // A quote that has a quoteMsgKey goes through dowloadMsgUrl instead of being sent here.
        // createQuoteMsg sets that key only for image or voice messages whose media URL is not in
        // cloudCustomData.
        if(UtilString.isNotBlank(quoteType) && UtilString.isNotBlank(quoteMsgKey)){
            dowloadMsgUrl();
        }else{
            java.lang.String msg = input.getText().toString();
            presenter.saveDraft("");
            JSONObject jo = new JSONObject();
            try {
                jo.put("businessType","answerByText");
                jo.put("content",msg);
                jo.put("inputType","enable");
                if(quoteMsg != null){
                    JSONObject jQuote = new JSONObject();
                    jQuote.put("content",msg);
                    jQuote.put("quoteType",quoteType);
                    jQuote.put("quoteTypeName",quoteTypeName);
                    jQuote.put("quoteContent",quoteContent);
                    jQuote.put("quoteNickname",quoteNickname);
                    jQuote.put("quoteLink",quoteLink);
                    if(quoteExtJson!=null){
                        jQuote.put("params",quoteExtJson);
                    }
                    jo.put("quoteMsg",jQuote);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The same JSON bytes are passed as both data and extension, and msg is the
            // description. createQuoteMsg reads the extension of custom messages back with
            // "businessType", so quotes of this message resolve to "answerByText".
            V2TIMMessage v2TIMMessage = V2TIMManager.getMessageManager().createCustomMessage(jo.toString().getBytes(),msg,jo.toString().getBytes());
            presenter.sendMessage(type,identify,v2TIMMessage);
            input.setText("");
            input.initEditTextHeight();
            // The quote is cleared only after the message has been handed to the presenter, so the
            // quote fields are still present when the JSON is built above.
            if(quoteMsg != null){
                quoteMsg = null;
                afterDelQuoteInfo();
            }
        }

    }

    private void addPatiengDiagnosisToList(java.lang.String msg){//插入患者诊断信息
        JSONObject jo = new JSONObject();
        try {
            jo.put("pushType","patientDiagnosis");
            jo.put("disagnosis",msg);
            jo.put("inputType","enable");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The diagnosis message is only added to the local list and never passed to
        // presenter.sendMessage.
        V2TIMMessage v2TIMMessage = V2TIMManager.getMessageManager().createCustomMessage(jo.toString().getBytes(),"",jo.toString().getBytes());
        addMsgToList(MessageFactory.getMessage(v2TIMMessage), null);
        refreshChatListView(0);
    }

	@Override
	public void sendFile() {
		Intent intent_upload = new Intent(Intent.ACTION_GET_CONTENT);
		intent_upload.setType("*/*");
		startActivityForResult(intent_upload, 300);
	}

    //开始语音录制
    @Override
    public void startSendVoice(){
        if (recorder == null) {
            Toast.makeText(context, "无法录音", Toast.LENGTH_SHORT).show();
            return;
        }
        voiceSendingView.setVisibility(View.VISIBLE);
        voiceSendingView.showRecording();
        recorder.startRecording();
        // Message 1001 is posted one second after recording starts and is handled by MyHandler.
        handler.sendEmptyMessageDelayed(1001, 1000);
    }

    @Override
    public void endSendVoice(){
        // endSendVoice runs a null check on recorder before touching the view; cancelSendVoice
        // below has no such check, so it assumes a recorder was created.
        if (recorder == null) {
            Toast.makeText(context, "无法录音", Toast.LENGTH_SHORT).show();
            return;
        }
        voiceSendingView.release();
        voiceSendingView.setVisibility(View.GONE);
        recorder.stopRecording();
        // Recordings shorter than 1 or longer than 60 (in getTimeInterval units) are rejected.
        // Only the range 1 to 60 is sent, and it is cast to int for the VoiceMessage duration.
        if (recorder.getTimeInterval() < 1) {
            Toast.makeText(this, getResources().getString(R.string.chat_audio_too_short), Toast.LENGTH_SHORT).show();
        } else if (recorder.getTimeInterval() > 60) {
            Toast.makeText(this, getResources().getString(R.string.chat_audio_too_long), Toast.LENGTH_SHORT).show();
        } else {
            Message mMessage = new VoiceMessage((int) recorder.getTimeInterval(), recorder.getFilePath());
            presenter.sendMessage(type, identify, mMessage.getMessage());
        }
    }

    @Override
    public void cancelSendVoice(){
        voiceSendingView.release();
        voiceSendingView.setVisibility(View.GONE);
        recorder.stopRecording();
        Toast.makeText(this, "已取消语音发送", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void sendVideo(java.lang.String videoPath){
        Message mMessage = new VideoMessage(videoPath);
        presenter.sendMessage(type, identify, mMessage.getMessage());
    }

    @Override
    public void showDraft(java.lang.String draft) {
        Log.e("draft===","===start=="+draft);
        if (UtilString.isNotBlank(draft))
            this.input.setText(draft);
    }

    /**
     * Returns true while now is within two minutes of the message time. timeSec is in seconds, so
     * it is scaled to milliseconds for Date. Example: a message sent at 1000 s can be recalled
     * until 1120 s, and at 1121 s the result is false.
     */
    private boolean availRecall(long timeSec){
        Date dItem = new Date(timeSec * 1000);
        Calendar c = Calendar.getInstance();
        long timestemp_serv = c.getTimeInMillis()/1000;
        c.setTime(dItem);
        // The two-minute window is inclusive: a check at exactly timestamp+120 s still allows
        // recall.
        c.add(Calendar.MINUTE, 2);
        long timestemp_item = c.getTimeInMillis()/1000;
        if(timestemp_serv <= timestemp_item)
            return true;
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        try {
            if(info.position == 0)
                return;

            // Row 0 of the list is not a message, so list position p maps to messageList index
            // p-1; the early return above keeps that index from reaching -1.
            Message msg = messageList.get(info.position-1);
            java.lang.String prescriptionJsonStr = getPrescriptionFromMsg(msg);
            if(UtilString.isBlank(prescriptionJsonStr)){
                // Reward messages get "退回礼物" on Menu.FIRST instead of delete or recall, and only
                // when the user is not the assistant (isAssistant null or 0). rewardOrderId is
                // stored here so the order id is available when the menu item is picked later.
                if(isBusinessType(msg,"patientReward")){
                    if(isAssistant == null || isAssistant == 0) {
                        menu.add(Menu.NONE, Menu.FIRST, 0, "退回礼物");
                        rewardOrderId = getItemValueFromMsg(msg,"orderId");
                        if(chatAvail !=null && chatAvail > 0)
                            menu.add(Menu.NONE, 7, 0, "引用");
                    }
                }else {
                    long timestamp = msg.getMessage().getTimestamp();
                    // Recall is offered only for the doctor's own messages inside the two-minute
                    // window. In every other case Menu.FIRST means delete.
                    if (msg.getSender().equals(doctorAccountNo) && availRecall(timestamp)) {
                        menu.add(Menu.NONE, Menu.FIRST, 0, "撤回");
                        menu.add(Menu.NONE, 6, 0, "撤回重新编辑");
                    } else
                        menu.add(Menu.NONE, Menu.FIRST, 0, getString(R.string.chat_del));

                    if (isTextMsg(msg)) {
                        menu.add(Menu.NONE, 2, 0, "复制");
                        menu.add(Menu.NONE, 3, 0, "保存为快捷回复");
                    }

                    if (msg.isSendFail()) {
                        menu.add(Menu.NONE, 4, 0, getString(R.string.chat_resend));
                    }

                    if (msg instanceof ImageMessage || msg instanceof FileMessage) {
                        menu.add(Menu.NONE, 5, 0, getString(R.string.chat_save));
                    }
                    if (chatAvail != null && chatAvail > 0)
                        menu.add(Menu.NONE, 7, 0, "引用");
                }
            }else{
                // Prescription messages reuse ids Menu.FIRST and 2. onContextItemSelected tells
                // them apart by checking the prescription JSON again, so id 2 means either copy or
                // revoke-and-readjust depending on the message.
                if(isAssistant == null || isAssistant == 0) {
                    menu.add(Menu.NONE, Menu.FIRST, 0, "撤回处方");
                    menu.add(Menu.NONE, 2, 0, "撤回重新调整");
                    if (chatAvail != null && chatAvail > 0)
                        menu.add(Menu.NONE, 7, 0, "引用");
                }
            }

            //voice
            if(msg instanceof VoiceMessage){
                // The menu shows "转文字" or "取消转文字" depending on whether a VoiceMsgText is stored
                // for this msgKey.
                VoiceMsgText vmtObj = getVoiceMsgText(msg.getMsgKey());
                if(vmtObj == null){
                    menu.add(Menu.NONE, 8, 0, "转文字");
                }else{
                    menu.add(Menu.NONE, 9, 0, "取消转文字");
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // Same offset as in onCreateContextMenu: the adapter position is one ahead of
            // messageList, so row 5 selects messageList.get(4).
            int position = info.position-1;
            Message msg = messageList.get(position);
            switch (item.getItemId()) {
                case Menu.FIRST://撤回/删除
                    deleteMsg(position,msg,false);
                    break;
                case 2:
                    java.lang.String prescriptionJsonStr = getPrescriptionFromMsg(msg);
                    if(UtilString.isBlank(prescriptionJsonStr)){//copy
                        ClipData clipData = ClipData.newPlainText("text",getMsgContent(msg));
                        myClipboard.setPrimaryClip(clipData);
                        Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
                    }else{//revoke prescription
                        // The message is revoked first. Then prescriptionId, delPosition and
                        // delMessage are saved as fields so LoadDetailThread can pick them up
                        // after this method returns.
                        revokeMessage(msg);
                        prescriptionId = prescriptionJsonStr;
                        this.delPosition = position;
                        this.delMessage = msg;
                        new LoadDetailThread().start();
                    }
                    break;
                case 3:// save to quick reply
                    confirmToQuickReply(getMsgContent(msg)) ;
                    break ;
                case 4:// resend
                    // The failed message is removed from the list before it is sent again, so the
                    // list does not keep a stale copy of it.
                    messageList.remove(msg);
                    presenter.sendMessage(type, identify, msg.getMessage());
                    break ;
                case 5:// save file
                    msg.save();
                    break ;
                case 6://deleteMsgAndRestore
                    deleteMsg(position,msg,true);
                    break;
                case 7://引用
                    createQuoteMsg(msg);
                    break;
                case 8://转文字
                    downloadVoice(msg);
                    break;
                case 9://取消转文字
                    cancelVoiceText(msg);
                    break;
            }

            // For any id that is handled, this still returns the superclass result. false is
            // returned only when an exception is caught.
            return super.onContextItemSelected(item);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private void cancelVoiceText(Message msg){
        VoiceMsgText vmtObj = getVoiceMsgText(msg.getMsgKey());
        if(vmtObj != null){
            // The stored transcript row is deleted and the in-memory copy on the VoiceMessage is
            // cleared, so the next context menu offers "转文字" again.
            finalDb.delete(vmtObj);
            ((VoiceMessage)msg).setVmt(null);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * quoteLink, quoteMsgKey and quoteExtJson are not reset here. sendText and createQuoteMsg read
     * them, so they can still hold values from the last quote.
     */
    private void cancelQuote(){
        quoteMsg = null;
        quoteNickname = "";
        quoteType = "";
        quoteContent = "";
        quoteTypeName = "";
        afterDelQuoteInfo();
    }

    private void afterDelQuoteInfo(){
        input.showQuoteInfo(false,quoteType,quoteNickname+"：",quoteContent,"",quoteTypeName);
        // patientAccountNo must not be null here, or equals throws.
        if (patientAccountNo.equals("ananfordoctor") || patient==null)
            input.showCountdownMenu(false);
    }

    private void createQuoteMsg(Message tmpMsg){
        quoteMsg = tmpMsg;
        StringBuffer sb = new StringBuffer();
        V2TIMMessage v2TIMMessage = tmpMsg.getMessage();
        // The default quote type is "text". Branches for recognised message types override it, and
        // unknown types keep "text" with empty content.
        quoteType = "text";
        try {
            if (tmpMsg instanceof TextMessage) {
                TextMessage textMsg = (TextMessage) tmpMsg;
                sb.append(textMsg.getSummary());
            } else if (tmpMsg instanceof ImageMessage) {
                ImageMessage imgMsg = (ImageMessage) tmpMsg;
                V2TIMImageElem imageElem = v2TIMMessage.getImageElem();
                java.lang.String msgExt = v2TIMMessage.getCloudCustomData();
                java.lang.String imgUrl = "";
                if(UtilString.isNotBlank(msgExt)){
                    try {
                        JSONObject jo = new JSONObject(msgExt);
                        if(jo.has("imageUrl"))
                            imgUrl = jo.getString("imageUrl");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if(UtilString.isBlank(imgUrl)) {
                    // If there is no image URL in cloudCustomData, a key of seq_random_timestamp
                    // is built and sendText takes the download path. A URL in the custom data
                    // clears the key and is used as the link directly.
                    quoteMsgKey = tmpMsg.getMessage().getSeq() + "_" + tmpMsg.getMessage().getRandom() + "_" + tmpMsg.getMessage().getTimestamp();
                }else{
                    quoteMsgKey = "";
                }
                // When there is no custom URL, the first entry of the image list is used and
                // assumed to exist.
                quoteLink = UtilString.isBlank(imgUrl)?imageElem.getImageList().get(0).getUrl():imgUrl;
                quoteType = "image";
            }else if (tmpMsg instanceof VoiceMessage) {
                VoiceMessage voiceMsg = (VoiceMessage) tmpMsg;
                java.lang.String msgExt = v2TIMMessage.getCloudCustomData();
                java.lang.String voiceUrl = "";
                if(UtilString.isNotBlank(msgExt)){
                    try {
                        JSONObject jo = new JSONObject(msgExt);
                        if(jo.has("voiceUrl"))
                            voiceUrl = jo.getString("voiceUrl");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                quoteLink = voiceUrl;
                quoteType = "voice";
                quoteTypeName = "语音";
                if(UtilString.isBlank(voiceUrl)) {
                    quoteMsgKey = tmpMsg.getMessage().getSeq() + "_" + tmpMsg.getMessage().getRandom() + "_" + tmpMsg.getMessage().getTimestamp();
                }else{
                    quoteMsgKey = "";
                }
            }else if (tmpMsg instanceof CustomMessage){
                CustomMessage cstMsg = (CustomMessage) tmpMsg;
                V2TIMCustomElem customElem = v2TIMMessage.getCustomElem();
                // The extension bytes are decoded as UTF-8, and the business JSON is read from
                // them the same way sendText writes it.
                java.lang.String extension = new java.lang.String(customElem.getExtension(),"utf-8");
                if(!UtilString.isBlank(extension)) {
                    JSONObject jo = new JSONObject(extension);
                    java.lang.String bizType = JsonUtil.getJsonStr(jo,"businessType");
                    // bizType is dereferenced directly, so this relies on JsonUtil.getJsonStr
                    // returning a non-null value when the key is absent.
                    if(bizType.equals("answerByText")){
                        quoteType = "text";
                        quoteTypeName = "";
                        sb.append(JsonUtil.getJsonStr(jo,"content"));
                    }else if(bizType.equals("doctorArticle")){
                        quoteType = "link";
                        quoteTypeName = "";
                        quoteLink = JsonUtil.getJsonStr(jo,"articleUrl");
                        sb.append(JsonUtil.getJsonStr(jo,"title"));
                    }else{
                        java.lang.String pType = JsonUtil.getJsonStr(jo,"pushType");
                        if(pType != null && pType.equals("prescription")) {
                            quoteType = pType;
                            quoteTypeName = "处方";
                            java.lang.String drugType = JsonUtil.getJsonStr(jo,"drugType");
                            // For drugType "ZL" only drugTypeName is shown. Other drug types get
                            // drugTypeName followed by "处方".
                            if(drugType != null && drugType.equals("ZL")){
                                quoteTypeName = JsonUtil.getJsonStr(jo,"drugTypeName");
                            }else{
                                quoteTypeName = JsonUtil.getJsonStr(jo,"drugTypeName")+quoteTypeName;
                            }
                        }else{
                            quoteType = bizType;
                            quoteTypeName = JsonUtil.getJsonStr(jo,"businessTitle");
                            // The quote label falls back from businessTitle to title, and for
                            // DrugInfo then to drugName.
                            if(UtilString.isBlank(quoteTypeName)){
                                quoteTypeName = JsonUtil.getJsonStr(jo,"title");
                            }
                            if(UtilString.isBlank(quoteTypeName) && bizType.equals("DrugInfo"))
                                quoteTypeName = JsonUtil.getJsonStr(jo,"drugName");
                        }
                    }
                    // The whole extension JSON is kept and sent as "params" under quoteMsg in
                    // sendText.
                    quoteExtJson = jo;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception in the branches above is caught, and the content and nickname are still
        // set from whatever was gathered, so the quote bar is always shown.
        quoteContent = UtilString.removeNewLineFlag(sb.toString());
        quoteNickname = tmpMsg.getSenderName();

        input.showQuoteInfo(true,quoteType,quoteNickname+"：",quoteContent,quoteLink,quoteTypeName);
    }

    //撤回消息
    private void revokeMessage(Message msg){
        long timestamp = msg.getMessage().getTimestamp();
        // This applies the same recall rule as the context menu. Outside the window, or for
        // others' messages, the message is only deleted from local storage.
        if(msg.getSender().equals(doctorAccountNo) && availRecall(timestamp)){
            V2TIMManager.getMessageManager().revokeMessage(msg.getMessage(), new V2TIMCallback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(int i, java.lang.String s) {
                    Log.i("ChatActivity", "revokeMessage=="+i+"==desc=="+s);
                }
            });
        }else{
            // lst is built but not used by the delete call below.
            List<V2TIMMessage> lst = new ArrayList<>();
            lst.add(msg.getMessage());
            V2TIMManager.getMessageManager().deleteMessageFromLocalStorage(msg.getMessage(), new V2TIMCallback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(int i, java.lang.String s) {
                    Log.i("ChatActivity", "deleteMessageFromLocalStorage=="+i+"==desc=="+s);
                }
            });
        }
    }

    //向handler发送消息
    private void sendToastMsg(java.lang.String errorMessage){
        // Message 104 carries its text in the "errorMsg" bundle key for the handler to show, so
        // callers off the main thread can report errors through it.
        android.os.Message msg = handler.obtainMessage(104);
        msg.getData().putString("errorMsg",errorMessage);
        handler.sendMessage(msg);
    }
}
