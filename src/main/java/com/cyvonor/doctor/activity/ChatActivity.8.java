package com.cyvonor.doctor.activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.cyvonor.doctor.R;
import com.cyvonor.model.MsgTemplateMemberBean;
import com.cyvonor.model.VoiceMsgText;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogAddChatHours;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyListView;
import com.google.gson.JsonSyntaxException;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.imsdk.v2.V2TIMImageElem;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.ImageMessage;
import com.tencent.qcloud.timchat.model.Message;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one chat session. Blocking network calls run on worker threads and return their
 * JSON to the UI through handler messages keyed by number (9, 10, 31, 90, 110, 111, 229, 231).
 * Async results arrive through onSuccess and onFailure, keyed by request URL.
 */
public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView,
		WebRequestUtils.CallBack<String>, View.OnClickListener, QCloudFlashRecognizerListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	private MyListView listView;
	private List<Message> messageList = new ArrayList<>();
	private ArrayList<MsgTemplateMemberBean.TemplatesBean> mData;
	private MyHandler handler;
	private DialogAddChatHours startChatDialog;
	private DialogSelect existDialog;
	protected DialogLoading loadingDialog;
	private Context context;
	private String groupId;
	private String toAccountType;
	private String groupName;
	private String draftId;
	private String apSex;
	private String apAge;
	private String apMarriage;
	private String identify;
	private Integer addChatHours;
	private PopupWindow window;
	private FinalDb finalDb;
	private ProgressBar pb2;
	private String sendDate;
	private String fromSheetId;
	private String sheetMsgKey;
	private Integer rewardChatTimes;
	private Integer blackList;
	private String todoOrerType;
	private String todoOrderNo;
	private String patientAccountNo;
	private ChatAdapter adapter;
	private String apfullName;
	private String templateId;
	private RelativeLayout rlCountDown;
	
	//语音转文字--------start
	private String voiceMsgKey;
	private String voiceAppId;
	private String voiceSecretId;
	private String voiceSecretKey;
	private String voiceToken;
	//语音转文字-------end
	
	private String patientInfo;
	private String msgKeys;
	private String chatSessionId;
	private String chatSessionTitle;
	private RelativeLayout aiAnalysisMenuRL;

	private String quoteLink;
	private String quoteMsgKey;

	//处理黑名单列表的线程
	private class delPatientFromBlackListThread extends Thread
	{
		public void run()
		{
			try
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("fromAccountType", "doctor");
				map.put("patientAccountNo", patientAccountNo);
				WebRequestUtils httpRequest = WebRequestUtils.getInstance(context);
				// On a null result no handler message is sent. Only the loading dialog is
				// dismissed.
				String result = httpRequest.synPost("https://m.clinic.example/gateway/doctorDelPatientFromBlackList.action", map);
				if (result != null)
				{
					android.os.Message message =handler.obtainMessage(111);
					message.getData().putString("resultJsonStr", result);
					handler.sendMessage(message);
				}
				loadingDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			super.run();
		}
	}
	//获取最新的 AI Session 的线程
	private class GetLatestAISessionThread extends Thread
	{
		public void run()
		{
			try
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("fromAccountType", "doctor");
				map.put("patientAccountNo", patientAccountNo);
				WebRequestUtils httpRequest = WebRequestUtils.getInstance(getApplicationContext());
				String result = httpRequest.synPost("https://m.clinic.example/gateway/getLatestChatSession.action", map);
				Log.e("\u8BF7\u6C42\u8FD4\u56DE", result);
				// Unlike the other threads, this one always posts message 229, even for a null
				// result. afterGetLatestAISession treats a blank result as "no session" and starts
				// a new analysis.
				android.os.Message message =handler.obtainMessage(229);
				message.getData().putString("resultJsonStr", result);
				handler.sendMessage(message);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			super.run();
		}
	}

	//提取检查方案的线程
	private class checkSheetForDoctorThread extends Thread
	{
		public void run()
		{
			try
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("packageId", fromSheetId);
				map.put("sendDate", sendDate);
				map.put("msgKey", sheetMsgKey);
				WebRequestUtils httpRequest = WebRequestUtils.getInstance(context);
				String result = httpRequest.synPost("https://m.clinic.example/gateway/checkSheetForDoctor.action", map);
				// A blank result sends nothing, so the questionnaire is not opened and no toast is
				// shown.
				if (!UtilString.isBlank(result))
				{
					android.os.Message message =handler.obtainMessage(231);
					message.getData().putString("resultJsonStr", result);
					handler.sendMessage(message);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	
	@Override
	public void onClick(View view)
	{
		int resID = view.getId();
		switch(resID)
		{
		// The chat menu popup is closed before each of these three actions runs.
		case R.id.rl_end_chat:
			closePopChatMenu();
			toEndChat();
			break;
		case R.id.rl_give_times://赠送问诊次数
			closePopChatMenu();
			rewardChatTimes();
			break;
		case R.id.rl_handle_later://稍后处理
			closePopChatMenu();
			gotoHandleLater();
			break;
		case R.id.rl_to_analysis://开始分析
			gotoAIAnalysis();
			break;
		case R.id.rl_countdown://点击后面的倒计时
			showPopChatMenu(rlCountDown);
			break;
		case R.id.rl_view_analysis://查看分析
			gotoAiHistory();
			break;
		case R.id.toback:
			goBack();
			break;
		case R.id.rl_consult_tip://导诊信息
			Intent intent2 = new Intent(this, ConsultSetingActivity.class);
			intent2.putExtra("fromActivity", "chat");
			startActivity(intent2);
			break;
		case R.id.rl_buy_drug://购药方案跳转
			gotoBuyDrugMemo();
			break;
		case R.id.rl_confirm_ms://审核诊断处方
			gotoOrderDetail(todoOrerType,todoOrderNo,patientAccountNo);
			break;
		case R.id.rl_ai_analysis_menu://AI助理小浮层
			// Fetches the latest AI session first. The reply decides between showing the AI menu
			// and starting a new analysis.
			new GetLatestAISessionThread().start();
			break;
		case R.id.rl_audit_draft://处方草稿审核预览
			gotoAuditPrePage();
			break;
		case R.id.tv_startchat:
			doctorStartChat();
			break;
		case R.id.view_bg:
			if(window!=null)
			{
				window.dismiss();
			}
			break;
		case R.id.tv_cancel:
			if(window!=null)
			{
				window.dismiss();
			}
			break;
		case R.id.tv_add:
			Intent intent=new Intent(this, MsgTemplateEditActivity.class);
			intent.putExtra("groupName", groupName);
			intent.putExtra("groupId", groupId);	
			// The result of this edit comes back under request code 28.
			startActivityForResult(intent, 28);
			break;
		case R.id.add_patient:
			// Identifiers starting with "T" or "D" are handled as groups, and the result returns
			// under request code 126.
			if(identify.startsWith("T")||identify.startsWith("D")) {
				Intent intent3 = new Intent();
				intent3.setClass(context, ChatGroupAddActivity.class);
				intent3.putExtra("groupNo", identify);
				startActivityForResult(intent3, 126);

			}else {
				// For a single chat, a doctor peer opens the friend details. A patient account
				// only acts when it is the "ananfordoctor" service account, which offers a call to
				// customer service.
				if(toAccountType!=null&&toAccountType.equals("doctor"))//查看医生好友详情
				{
					Intent intent3 = new Intent();
					intent3.setClass(context, DoctorFriendDetailActivity.class);
					intent3.putExtra("friendAccountNo", patientAccountNo);
					intent3.putExtra("isFriend", true);
					intent3.putExtra("fromActivity", "chat");				
					startActivity(intent3);
				}else{
					//呼叫客服
					if(patientAccountNo.equals("ananfordoctor"))
					{
						showCallCSConfirmDialog();
					}
				}
			}
			break;

		}
	}
	//患者在黑名单中时先确认移出黑名单，否则选择延长的聊天时长后开始聊天
	private void doctorStartChat()
	{
		// blackList equal to 1 means the patient is blacklisted. The doctor must confirm removal
		// before any chat hours can be chosen.
		if(blackList!=null&&blackList.intValue()==1)
		{
			existDialog = new DialogSelect(context, "确定将患者移出黑名单？","友情提示","确定","取消",new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch(v.getId())
					{
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						loadingDialog.show();
						new delPatientFromBlackListThread().start();
						break;
					}					
				}
			});
			existDialog.show();
		}else{
			startChatDialog=new DialogAddChatHours(context, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch(v.getId())
					{
					case R.id.rl_cancel:
						startChatDialog.dismiss();
						break;
					case R.id.rl_confirm:
						// The chosen hours are read before the dialog is dismissed. The start-chat
						// thread then sends them from this field.
						addChatHours = startChatDialog.getContent();					
						startChatDialog.dismiss();
						loadingDialog.show();
						new startChatThread().start();
						break;
					}					
				}
			});
			startChatDialog.show();
		}
	}

	@Override
	public void onSuccess(String br, String resultJsonStr)
	{
		try
		{
			// The result of this call is deliberately ignored. Only the URLs listed below are
			// forwarded to the handler.
			if(TextUtils.equals(br, "https://m.clinic.example/gateway/addMsgTemplateUsedTimes.action"))
			{
				
			}else if(TextUtils.equals(br, "https://m.clinic.example/gateway/getDoctorMsgTemplatesV2.action")){//获取聊天模板类别信息
				android.os.Message message =handler.obtainMessage(9);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
			}else if(TextUtils.equals(br, "https://m.clinic.example/gateway/getDoctorMsgTemplateGroups.action")){//获取左侧分组
				android.os.Message message =handler.obtainMessage(90);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
			}else if(TextUtils.equals(br, "https://m.clinic.example/gateway/getPatientV3.action"))
			{
				android.os.Message message =handler.obtainMessage(10);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
			}else if(TextUtils.equals(br, "https://m.clinic.example/gateway/addDoctorMsgTemplates.action"))
			{
				android.os.Message message =handler.obtainMessage(31);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
			}else if(br.equals("https://m.clinic.example/gateway/delDoctorMsgTemplates.action"))
			{
				android.os.Message message =handler.obtainMessage(110);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
			}

		}catch(JsonSyntaxException e)
		{
			e.printStackTrace();
		}
	}

	private void afterDelQuickReplySuccess(String resultJsonStr)
	{
		try
		{
			JSONObject resultJsonObj = new JSONObject(resultJsonStr);
			if(TextUtils.equals("ACK", resultJsonObj.getString("errorCode")))
			{
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				// Templates are matched by comparing ids as strings. The loop breaks right after
				// the removal, because continuing to iterate the list after a remove would throw
				// ConcurrentModificationException. Only the first match is removed.
				for (MsgTemplateMemberBean.TemplatesBean b : mData) {
					// templateId must be non-null here.
					if(templateId.equals(b.getTemplateId()+""))
					{
					   mData.remove(b);
					   break;
					}
				}
				getMsgTempById(pb2,false,null,-1);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onFailure(String br) {
		// The failure of this call is also ignored. Only a failed template load hides the progress
		// bar.
		if(TextUtils.equals(br, "https://m.clinic.example/gateway/addMsgTemplateUsedTimes.action"))
		{
			
		}else if(TextUtils.equals(br, "https://m.clinic.example/gateway/getDoctorMsgTemplates.action")){
			//隐藏pb2
			if(pb2!=null)
			{
				pb2.setVisibility(View.GONE);
			}
		}
	}

	//进入调查问卷
	private void checkSheetForDoctor(String fromSheetId,String sendDate,String sheetMsgKey)
	{
		// The worker thread reads these fields, not the parameters, so they must be assigned
		// before start().
		this.fromSheetId = fromSheetId;
		this.sendDate = sendDate;
		this.sheetMsgKey = sheetMsgKey;
		new checkSheetForDoctorThread().start();
	}
	private void afterCheckSheetForDoctor(String resultJsonStr)
	{
		try
		{
			Log.e("check sheet-444-", resultJsonStr+"---");
			JSONObject object = new JSONObject(resultJsonStr);
			String errorCode = object.getString("errorCode");
			String errorMsg = object.getString("errorMsg");
			if(errorCode.equals("ACK"))
			{
				String result = object.getString("result");
				gotoWebview(context, result,"调查问卷","");
			}else{
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void afterVoiceRecoginationSuccess(String result)
	{
		// An existing row for this msgKey is deleted before the new one is saved, so each voice
		// message keeps at most one transcription.
		VoiceMsgText voice = getVoiceMsgText(voiceMsgKey);
		if(voice!=null)
		{
			finalDb.delete(voice);
		}
		VoiceMsgText voiceMsgText = new VoiceMsgText();
		voiceMsgText.setMsgKey(voiceMsgKey);
		voiceMsgText.setContent(result);
		finalDb.save(voiceMsgText);
		adapter.notifyDataSetChanged();
		// Clearing the key marks that no recognition is pending.
		voiceMsgKey="";
	}
	private void afterVoiceRecoginationFailure()
	{
		Toast.makeText(context, "转文字失败！", Toast.LENGTH_SHORT).show();
		// The key is cleared on failure too, so a later request is not tied to this message.
		voiceMsgKey="";
	}
	//加载 语音转文字access token
	private void afterLoadVoiceAccessToken(String resultJsonStr)
	{
		// An empty response keeps the previously loaded credentials.
		if(TextUtils.isEmpty(resultJsonStr))
		{
			return;
		}
		try
		{
			JSONObject resultJsonObj = new JSONObject(resultJsonStr);
			String errorCode = resultJsonObj.getString("errorCode");
			String errorMsg = resultJsonObj.getString("errorMsg");
			// "ACK" in errorCode is the success marker for these responses. Any other code leaves
			// the credentials unchanged.
			if(!Util.isEmpty(errorCode)&&errorCode.equals("ACK"))
			{
				JSONObject json = resultJsonObj.getJSONObject("data");
				json = json.getJSONObject("voiceRecognition");
				voiceAppId = json.getString("appId");
				voiceSecretId = json.getString("secretId");
				voiceSecretKey = json.getString("secretKey");
				voiceToken = json.getString("token");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	//发送文本加载url后，再发送文本
	private void sendTextAfterLoadUrl()
	{
		// The quoted message key is cleared before sending.
		quoteMsgKey="";
		sendText();
	}
	//下载 语音文件
	private void afterDownloadVoiceUrl(String resultJsonStr)
	{
		try
		{
			if(UtilString.isNotBlank(resultJsonStr))
			{
				JSONObject resultJsonObj = new JSONObject(resultJsonStr);
				String errorCode = resultJsonObj.getString("errorCode");
				String errorMsg = resultJsonObj.getString("errorMsg");
				if(!Util.isEmpty(errorCode)&&errorCode.equals("ACK"))
				{
					String url = resultJsonObj.getString("result");
					if(UtilString.isNotBlank(url))
					{
						quoteLink = url;
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Runs whether or not the download succeeded. On failure quoteLink keeps whatever value it
		// held before, and the text is still sent.
		sendTextAfterLoadUrl();
	}

	private void afterGetLatestAISession(String resultJsonStr)
	{
		try
		{
			if(UtilString.isNotBlank(resultJsonStr))
			{
				JSONObject resultJsonObj = new JSONObject(resultJsonStr);
				if(resultJsonObj.has("data"))
				{
					JSONObject dataJson = resultJsonObj.getJSONObject("data");
					chatSessionId = dataJson.getString("chatSessionId");
					chatSessionTitle = dataJson.getString("title");
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// chatSessionId keeps its previous value when the response has no "data". A session found
		// earlier therefore still opens the menu.
		if(UtilString.isNotBlank(chatSessionId))
		{
			showAIMenu(aiAnalysisMenuRL);
		}else{
			gotoAIAnalysis();
		}
	}
	
	private void afterGetChatMsgs(String resultJsonStr)
	{
		boolean success = false;
		try
		{
			if(UtilString.isNotBlank(resultJsonStr))
			{
				JSONObject resultJsonObj = new JSONObject(resultJsonStr);
				String errorCode = resultJsonObj.getString("errorCode");
				String errorMsg = resultJsonObj.getString("errorMsg");
				if(!Util.isEmpty(errorCode)&&errorCode.equals("ACK"))
				{
					// The pending analysis UI is cancelled before the assistant screen opens with
					// the fetched messages.
					cancelAIAnalysis();
					//进入AIAssistantActivity的分析view，重新开始分析
					JSONArray dataJson = resultJsonObj.getJSONArray("data");
					Intent intent = new Intent(this,AIAssistantActivity.class);
					intent.putExtra("patientAccountNo", patientAccountNo);
					intent.putExtra("title", apfullName + "的AI病情分析");
					intent.putExtra("initContent", dataJson.toString());
					intent.putExtra("initContentType", dataJson.toString());
					intent.putExtra("sessionType", "analysis");
					startActivity(intent);
					success = true;
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		// Any path other than an ACK response shows the failure toast, including a blank response
		// or a JSON error.
		if(!success)
		{
			Toast.makeText(context, "获取聊天记录失败", Toast.LENGTH_SHORT).show();
		}
	}

	private void startAiAnalysis()
	{
		msgKeys = "";
		if(messageList!=null&&messageList.size()>0)
		{
			// Only messages whose checked flag equals 1 are included. Their keys are comma-joined
			// in list order, for example "k1,k3,k7".
			for (Message m: messageList) {
				if(m.getChecked()!=null&&m.getChecked().intValue()==1)
				{
					if(msgKeys.equals(""))
					{
						msgKeys = m.getMsgKey();
					}else{
						msgKeys+=","+m.getMsgKey();
					}
				}
			}
		}
		// With nothing selected, the user is asked to choose messages and no request is made.
		if(UtilString.isBlank(msgKeys))
		{
			Toast.makeText(context, "请选择聊天内容", Toast.LENGTH_SHORT).show();
			return;
		}
		showLoadingDialog();
		patientInfo = "";
		// Blank fields are skipped, and each present field adds a leading space. For example, sex
		// "男" and age "30" give " 男 30".
		if(!UtilString.isBlank(apSex)) patientInfo += (" "+apSex);
		if(!UtilString.isBlank(apAge)) patientInfo += (" "+apAge);
		if(!UtilString.isBlank(apMarriage)) patientInfo+= (" "+apMarriage);
		new GetMessageContentsThread().start();
	}

	private void gotoAiHistory()
	{
		closeAIMenu();
		Intent intent = new Intent(this,AIAssistantActivity.class);
		intent.putExtra("patientAccountNo", patientAccountNo);
		// Null is replaced with "" so the extras are never null.
		intent.putExtra("chatSessionId", (chatSessionId == null? "" : chatSessionId));
		intent.putExtra("title", (chatSessionTitle == null? "" : chatSessionTitle));
		startActivity(intent);
	}
	//获取处方草稿
	private void afterGetDraft(String resultJsonStr)
	{
		try
		{
			Log.e("处方草稿===",resultJsonStr);
			JSONObject resultJsonObj = new JSONObject(resultJsonStr);
			String errorCode = resultJsonObj.getString("errorCode");
			if(!Util.isEmpty(errorCode)&&errorCode.equals("ACK"))
			{
				// A preview is shown only when ACK comes with a non-blank draftId.
				draftId = resultJsonObj.getString("draftId");
				if(UtilString.isNotBlank(draftId))
				{
					toPreviewPage(resultJsonObj.getJSONObject("draftJson"));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}


	private void loadChatPic(int firstImgPos,int lastImgPos)
	{
		int visibleFirtPos = 0;
		int visibleLastPos = 0;
		try
		{
			visibleFirtPos = listView.getFirstVisiblePosition();
			visibleLastPos = listView.getLastVisiblePosition();
			for(int i=visibleFirtPos;i<visibleLastPos;i++)
			{
				Message message = messageList.get(i);
				if(!(message instanceof ImageMessage))
				{
					continue;
				}
				ImageMessage imageMessage=(ImageMessage)message;
				V2TIMImageElem imageTIMEle = message.getMessage().getImageElem();
				String imageUrl="";
				String cloudCustomData = message.getMessage().getCloudCustomData();
				if(UtilString.isNotBlank(cloudCustomData))
				{
					try
					{
						JSONObject imageJson = new JSONObject(cloudCustomData);
						if(imageJson.has("imageUrl"))
						{
							imageUrl = imageJson.getString("imageUrl");
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				String uuid = imageUrl.replaceAll("[^\\w]", "");
				RelativeLayout imageRL = listView.getChildAt(i).findViewWithTag(uuid);
				// A missing layout is only logged. The show call below still runs with a null
				// view.
				if(imageRL==null)
				{
					Log.e("聊天图片 ","imageRL== is null");
				}
				// A server URL in cloudCustomData takes precedence. Otherwise the image element's
				// own data from the IM SDK is used.
				if(UtilString.isNotBlank(imageUrl))
				{
					Log.e("聊天图片","showServerImgv");
					imageMessage.showServerImgUrl(imageUrl, imageRL,context);
				}
				else{
					String url = imageTIMEle.getImageList().get(0).getUUID();
					Log.e("聊天图片","showSDKImg==V2");
					imageMessage.showSDKImgUrl(imageTIMEle,imageRL,context);
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			Log.e("聊天图片",e.toString());
		}
	}
}
