/*
 * Turns chat messages reported by MessageEvent into status-bar notifications while the app is in
 * the background, and re-sends voice-call start and end custom messages as app-wide broadcasts.
 * The single instance registers itself as an observer, so update passes each message to
 * PushNotify. PushNotify finds a display title in the in-memory patient and group maps, then in
 * the FinalDb database, and failing that starts a worker thread. The thread fetches the record by
 * HTTP POST, stores it, and then posts the notification. pushMessage and pushMessageAss share one
 * notification id, so each new notification replaces the last one shown, and reset cancels it.
 */
package com.tencent.qcloud.timchat.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.IndexActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.WebViewActivity;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.CustomMessage;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息推送工具类，负责把TIM消息转换成通知栏消息。
 */
public class PushUtil implements Observer{

    private static final String TAG = PushUtil.class.getSimpleName();
    private static int pushNum = 0;
    /**
     * Shared by pushMessage, pushMessageAss and reset, so a new notification overwrites the one on
     * screen instead of stacking.
     */
    private final int pushId = 1;
    /**
     * Created eagerly at class initialization, so the observer registration, database open and
     * cache preload in the constructor all run on the first use of PushUtil.
     */
    private static PushUtil instance = new PushUtil();
    private SharedPreferences sharedata;
    /**
     * Read once at construction from the "data" preferences, with an empty string if absent, and
     * not reloaded by the code here.
     */
    private String doctorAccountNo;
    private FinalDb finalDb;
    /**
     * Keyed by account number and preloaded from the database. loadPatientThread also adds
     * patients fetched from the server, while loadGroupThread writes only to the database.
     */
    private Map<String,Patient> patientMaps = new HashMap<String,Patient>();
    private Map<String,ChatGroup> groupMaps = new HashMap<String,ChatGroup>();
    private PushUtil(){
        MessageEvent.getInstance().addObserver(this);
        // Opens or creates the local database with the debug flag on and schema version 4, and
        // FinalDbUpdateListener handles upgrades. This must run before initPatientMap and
        // initGroupMap, which query it.
        finalDb = FinalDb.create(MyApplication.getInstance(),"ananjiayouhaoyi.db",true,4,new FinalDbUpdateListener());
        sharedata = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        initPatientMap();
        initGroupMap();
    }
    public static PushUtil getInstance(){
        return instance;
    }

    /**
     * Filters out typing indicators, flags the user's own messages, relays call signals, and then,
     * only in the background, resolves a title for the group and for the sender before notifying.
     */
    private void PushNotify(V2TIMMessage pushMessage){
        Message msg = MessageFactory.getMessage(pushMessage);
        // Message kinds that MessageFactory cannot map come back as null and produce neither a
        // broadcast nor a notification.
        if(msg == null) {
            return;
        }
        try{
        	// Typing indicators are dropped before any lookup. The catch keeps a failure in this
        	// type check from stopping the message.
        	if(msg instanceof CustomMessage){
                if(((CustomMessage)msg).getType() == CustomMessage.Type.TYPING){
                	return;
        		 }
        	}
        }catch(Exception e){
        	e.printStackTrace();
        }
        String content = msg.getSummary();
        String senderId = msg.getSender();
        String sender = msg.getSender();
        String groupId = "";
        if(UtilString.isBlank(msg.getMessage().getUserID())){
        	groupId = msg.getMessage().getGroupID();
        }
        // hadTalk 1 marks messages sent from this device or from the logged-in account elsewhere.
        // These still refresh caches through the lookups below, but no branch notifies for them.
        int hadTalk = 0;
        if(pushMessage.isSelf() ){
        	hadTalk = 1;
        }else if(senderId.equals(doctorAccountNo)){
        	hadTalk = 1;
        }else{
        	try{
            	if(msg instanceof CustomMessage){
            		 if(((CustomMessage)msg).getType() == CustomMessage.Type.TYPING){
                     	return;
            		 }
            		 // If both checks are positive, only the call-start broadcast is sent because
            		 // of the else-if. Each broadcast carries the custom message's ext JSON as the
            		 // string extra "extJson".
            		 int voiceCallType = ((CustomMessage)msg).isVoiceCallMsg();
        			 int voiceEndCallType = ((CustomMessage)msg).isVoiceCallEndMsg();
        			 Log.e("vecioCall", "callType=="+voiceCallType);
        			 Log.e("vecioCall", "endCallType=="+voiceEndCallType);
        			 if(voiceCallType > 0){
        				 JSONObject extJson = ((CustomMessage)msg).getExtDataJson();
        				 Log.e("vecioCall", extJson.toString());
        				 Intent intent = new Intent("com.cyvonor.vedio.call");
        				 intent.putExtra("extJson", extJson.toString());
        			     MyApplication.getInstance().sendBroadcast(intent);
        			 }else if(voiceEndCallType > 0){
        				 Log.e("vecioCall", "endCallType==sendBroadcast");
        				 JSONObject extJson = ((CustomMessage)msg).getExtDataJson();
        				 Intent intent = new Intent("com.cyvonor.vedio.endcall");
        				 intent.putExtra("extJson", extJson.toString());
        			     MyApplication.getInstance().sendBroadcast(intent);
        			 }
            	}
            }catch(Exception e){
            	e.printStackTrace();
            }
        }
        //处于前台不要推送
        Log.e(TAG,"isForeground=="+MyApplication.getInstance().isForeground());

        // Notifies only when the app is not in the foreground and at least one of the message's
        // group id and user id is null.
        if(pushMessage != null && !MyApplication.getInstance().isForeground() &&
        		(pushMessage.getGroupID() == null || pushMessage.getUserID() == null)){
    		try{
    			// For a group message, a group found in the map or database gets a notification
    			// titled with its name only when its account number starts with "G". An unknown
    			// group is fetched in the background with no notification for this message. The
    			// sender lookup below runs in both cases.
    			if(msg.getMessage().getGroupID() != null){
        			ChatGroup group = getChatGroupFromLocal(msg.getMessage().getGroupID());
            		if(group == null){//本地找不到,线程从服务器加载
            			loadGroupThread(msg.getMessage().getGroupID(),doctorAccountNo);
            		}else{
            			if(group.getAccountNo().startsWith("G")){
            				pushMessage(group.getName(), content , "");
                    	}
            		}
    			}
    			
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		
    		if(senderId.equals(doctorAccountNo)){
    			senderId = sender;
    		}
	    	// A patient with a blank mobile or full name counts as incomplete and is fetched again
	    	// even when cached. For example, a cached patient with an empty mobile still triggers
	    	// loadPatientThread.
	    	Patient patient = getPatientNameFromLocal(senderId);
	    	if(patient == null || !UtilString.isNotBlank(patient.getMobile()) || !UtilString.isNotBlank(patient.getFullName()))
	    	{
	    		Log.e("PUshUtils", "=load patient from server=="+senderId);
	    		loadPatientThread(senderId,doctorAccountNo,content,hadTalk);
	    	}else{
	    		if(hadTalk == 0){
	    			pushMessage(patient.getFullName(), content , "");
	    			// This local-hit branch is the only place here that refreshes the badge count.
	    			// Notifications posted from the worker threads do not.
	    			MyApplication.getInstance().refreshBadageNum(true);
	    		}
	    	}
        }else{
        	Log.e(TAG, "not push");
        }
    }
    
    /**
     * Maps the group id prefix to a type: "T1" gives "team", "D1" gives "doctor", "G1" gives
     * "assistant", and any other value, null included, gives "".
     */
    private String getGroupType(String groupId){
    	String groupType = "";
    	if(groupId == null){
    		groupId = "";
    	}
    	if(groupId.startsWith("T")){
    		groupType = "team";
    	}else if(groupId.startsWith("D")){
    		groupType = "doctor";
    	}else if(groupId.startsWith("G")){
    		groupType = "assistant";
    	}
    	return groupType;
    }
    /**
     * Doctors have no in-memory cache, so this reads the database each time. A miss, or a database
     * error turned into null, leads to a server fetch.
     */
    private void loadDoctor(String userId,String content,int hadTalk){
    	Doctor doctor = getLocalDoctor(userId);
    	if(doctor != null){
    		if(hadTalk == 0){
    			pushMessage(doctor.getName(), content , "");
    		}
    	}else{
    		loadDoctorThread(userId,content,hadTalk);
    	}
    }
    /**
     * exdata is an optional JSON string holding messageType and messageUrl. A null or empty value
     * skips parsing, and malformed JSON is logged and treated as a plain chat message. The callers
     * in this class all pass "", so they take the IndexActivity path.
     */
    public void pushMessage(String title,String content,String exdata){
    	String messageType = "";
		String messageUrl = "";
		String messageObjectId = "";
		try{
			if(exdata != null && exdata.length() != 0){
				JSONObject extJson = new JSONObject(exdata);
				if(!extJson.isNull("messageType")){
					messageType = extJson.getString("messageType");
				}
				if(!extJson.isNull("messageUrl")){
					messageUrl = extJson.getString("messageUrl");
				}
				if(!extJson.isNull("messageObjectId")){
					messageObjectId = extJson.getString("messageObjectId");
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		NotificationManager notificationManager = (NotificationManager) MyApplication
                .getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// On Android 8 and above the notification shows only if a "chat_msg" channel exists, and
		// this class does not create one.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication
                .getContext(),"chat_msg");
    	PendingIntent contentIntent;
		if(!UtilString.isBlank(messageType) && messageType.equals("article")){
			Intent intent = new Intent(MyApplication.getContext(), WebViewActivity.class);
            intent.putExtra("pageUrl",messageUrl);
            // FLAG_IMMUTABLE is needed from Android 12 (S) on. With request code 0 and
            // FLAG_UPDATE_CURRENT, a later article notification replaces the pageUrl extra of the
            // pending intent already issued, so an older notification opens the newer URL.
            contentIntent = PendingIntent.getActivity(
                    MyApplication.getContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
		}else{
			Intent intent = new Intent(MyApplication.getContext(), IndexActivity.class);
	    	//设置点击这个通知更新界面
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);   
	    	// The index intent carries no extras. With flags 0 below Android 12, a matching
	    	// pending intent that already exists is reused as it is.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
	    		contentIntent = PendingIntent.getActivity(MyApplication
	                    .getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
	    	}else{
	    		contentIntent = PendingIntent.getActivity(MyApplication
	                    .getContext(), 0, intent, 0);
	    	}
	    	// The quick-consult refresh broadcast goes out when the notification is built, not
	    	// when it is tapped.
	    	if(messageType != null && messageType.equals("quickConsult")){
	    		Intent quickIntent = new Intent();
	    		quickIntent.setAction("activity.quickconsult.refresh");
	    		MyApplication.getContext().sendBroadcast(quickIntent);
	    	}
		}
		NotificationManagerCompat.from(MyApplication
                 .getContext());
		 // The ticker joins title and content with a colon, so "Title" and "Body" give
		 // "Title:Body". DEFAULT_ALL turns on the default sound, vibration and lights.
		 builder.setContentTitle(title)
         .setContentText(content)
         .setContentIntent(contentIntent)
         .setTicker(title + ":" + content)
         .setWhen(System.currentTimeMillis())
         .setDefaults(Notification.DEFAULT_ALL)
         // requires VIBRATE permission
         .setSmallIcon(R.drawable.ic_launcher);
		 Notification notification = builder.build();
         // Set on the built notification so that tapping it also dismisses it.
         notification.flags |= Notification.FLAG_AUTO_CANCEL;
         notificationManager.notify(pushId,
        		 notification);
    }
    /**
     * Same notification as the plain chat path of pushMessage, but with no exdata parsing and no
     * broadcast. Tapping it always opens IndexActivity.
     */
    public void pushMessageAss(String title,String content){
    	NotificationManager notificationManager = (NotificationManager) MyApplication
                .getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication
                .getContext(),"chat_msg");
        Intent intent = new Intent(MyApplication.getContext(), IndexActivity.class);
    	//设置点击这个通知更新界面
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);   
    	
    	// Same activity, flags and request code 0 as pushMessage's index path, so both resolve to
    	// the same pending intent.
    	PendingIntent contentIntent = PendingIntent.getActivity(MyApplication
                    .getContext(), 0, intent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
    	NotificationManagerCompat.from(MyApplication
                 .getContext());
		 builder.setContentTitle(title)
         .setContentText(content)
         .setContentIntent(contentIntent)
         .setTicker(title + ":" + content)
         .setWhen(System.currentTimeMillis())
         .setDefaults(Notification.DEFAULT_ALL)
         // requires VIBRATE permission
         .setSmallIcon(R.drawable.ic_launcher);
		 Notification notification = builder.build();
         notification.flags |= Notification.FLAG_AUTO_CANCEL;
         notificationManager.notify(pushId,
        		 notification);
    }
    public static void resetPushNum(){
    	pushNum = 0;
    }
	
    /**
     * Unlike resetPushNum, this also removes the shared notification from the status bar.
     */
    public void reset() {
        pushNum = 0;
        NotificationManager notificationManager = (NotificationManager) MyApplication
                .getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(pushId);
    }
    /**
     * Handles only MessageEvent notifications, and expects data to be a V2TIMMessage: any other
     * type throws ClassCastException at the cast. A null message is ignored, and the work runs on
     * whichever thread calls notifyObservers.
     */
    @Override
	public void update(Observable observable, Object data) {
		if(observable instanceof MessageEvent){
			V2TIMMessage message = (V2TIMMessage) data;
			if(message == null) {
				return;
			}
			PushNotify(message);
		}
		
	}
	/**
	 * Posts the patient and doctor account numbers. An "ACK" errorCode means a patient, and the
	 * same JSON is parsed again as a top-level Patient. Any other errorCode hands the account to
	 * loadDoctor. An exception or a null patient falls through and notifies with the raw account
	 * number as the title.
	 */
	private void loadPatientThread(final String accountNo,final String doctorAccountNo,final String content,final int hadtalk){
		new Thread(){
			@Override
			public void run(){
				try{
					Map<String, String> params = new HashMap<String, String>();
					params.put("patientAccountNo", accountNo);
					params.put("fromAccountNo", doctorAccountNo);
					WebRequestUtils request = WebRequestUtils.getInstance(MyApplication.getContext());
					String json = request.synPost("https://m.clinic.example/gateway/getPatientV3.action", params);
					Gson gson = new Gson();
					Result result = gson.fromJson(json, Result.class);
					if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
						try{
							Patient patient = gson.fromJson(json, Patient.class);
							if(patient != null){
								try {
									// Deleting before saving keeps one row per account number, so
									// lookups that take the first row see the new record. A
									// storage failure is logged, and the patient is still cached
									// and notified.
									finalDb.deleteByWhere(Patient.class, "accountNo='"+escapeSql(patient.getAccountNo())+"'");
									patient.setDoctorAccountNo(doctorAccountNo);
									finalDb.save(patient);
									Log.e("PushUtils", "=load patient from server==save patient=="+patient.getAccountNo());
									Intent intent = new Intent();
									intent.setAction("activity.patient.load.success");
									intent.putExtra("identify", patient.getAccountNo());
									MyApplication.getContext().sendBroadcast(intent);
									Log.e("PushUtils", "=load patient from server==sendBroadcast="+patient.getAccountNo());
								} catch (Exception e) {
									e.printStackTrace();
								}
								patientMaps.put(patient.getAccountNo(), patient);
								if(hadtalk == 0){
									pushMessage(patient.getFullName(), content , "");
								}
								// Returning here skips the fallback notification at the end of
								// run.
								return;
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						// not a patient account, try it as a doctor
						loadDoctor(accountNo, content, hadtalk);
						// loadDoctor posts its own notification, so the fallback below must not
						// also run.
						return;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// Reached after a network, parse or null-result failure. The notification still
				// appears, titled with the bare account number.
				if(hadtalk == 0){
					pushMessage(accountNo, content , "");
				}
				super.run();
			}
		}.start();
	}
	/**
	 * Works like loadPatientThread, but a non-"ACK" reply also ends in the account-number
	 * fallback. The doctor is saved only to the database, never to a map.
	 */
	private void loadDoctorThread(final String doctorAccountNo,final String content,final int hadtalk){
		new Thread(){
			@Override
			public void run(){
				try{
					Map<String, String> params = new HashMap<String, String>();
					params.put("doctorAccountNo", doctorAccountNo);
					WebRequestUtils request = WebRequestUtils.getInstance(MyApplication.getContext());
					String json = request.synPost("https://m.clinic.example/gateway/getDoctorOpenInfo.action", params);
					Gson gson = new Gson();
					Result result = gson.fromJson(json, Result.class);
					if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
						try{
							Doctor doctor = gson.fromJson(json, Doctor.class);
							if(doctor != null){
								try {
									finalDb.deleteByWhere(Doctor.class, "accountNo='"+escapeSql(doctor.getAccountNo())+"'");
									finalDb.save(doctor);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if(hadtalk == 0){
									pushMessage(doctor.getName(), content , "");
								}
								return;
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				if(hadtalk == 0){
					pushMessage(doctorAccountNo, content , "");
				}
				super.run();
			}
		}.start();
	}
	/**
	 * This endpoint nests the record under "data", unlike the top-level patient and doctor
	 * replies. A missing "errorCode" or "data" key throws JSONException, which is caught. The
	 * group goes only to the database and posts no notification. getChatGroupFromLocal falls back
	 * to the database, so the next message from this group finds it there.
	 */
	private void loadGroupThread(final String groupNo,final String doctorAccountNo){
		new Thread(){
			@Override
			public void run(){
				try{
					Map<String, String> params = new HashMap<String, String>();
					params.put("fromAccountNo", doctorAccountNo);
					params.put("groupNo", groupNo);
					WebRequestUtils request = WebRequestUtils.getInstance(MyApplication.getContext());
					String json = request.synPost("https://m.clinic.example/gateway/getChatGroupSimple.action", params);
					JSONObject resultBean = new JSONObject(json);
					if ("ACK".equals(resultBean.getString("errorCode"))) {
						try{
							Gson gson = new Gson();
							ChatGroup group = gson.fromJson(resultBean.getJSONObject("data").toString(), ChatGroup.class);
							if(group != null){
								try {
									finalDb.deleteByWhere(ChatGroup.class, "accountNo='"+escapeSql(group.getAccountNo())+"'");
									finalDb.save(group);
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				super.run();
			}
		}.start();
	}
	/**
	 * A map hit is returned as it is, even if incomplete. A database hit is not added to the map,
	 * so each later miss queries the database again.
	 */
	private Patient getPatientNameFromLocal(String patientAccountNo){
		Patient patient = null;
		if(patientMaps.containsKey(patientAccountNo)){
			patient = patientMaps.get(patientAccountNo);
		}else{
			List<Patient> patientList = finalDb.findAllByWhere(Patient.class, "accountNo='"+escapeSql(patientAccountNo)+"'");
			if(patientList != null && patientList.size() > 0){
				patient = patientList.get(0);
			}
		}
		return patient;
	}	

	private ChatGroup getChatGroupFromLocal(String groupNo){
		ChatGroup chatGroup = null;
		if(groupMaps.containsKey(groupNo)){
			chatGroup = groupMaps.get(groupNo);
		}else{
			List<ChatGroup> groupList = finalDb.findAllByWhere(ChatGroup.class, "accountNo='"+escapeSql(groupNo)+"'");
			if(groupList != null && groupList.size() > 0){
				chatGroup = groupList.get(0);
			}
		}
		return chatGroup;
	}

	/**
	 * Any query error is logged and returns null, which callers treat the same as a missing
	 * doctor.
	 */
	private Doctor getLocalDoctor(String doctorAccountNo) {
		Doctor doctor = null;
		try {
			List<Doctor> doctorList = finalDb.findAllByWhere(Doctor.class, "accountNo = '"+escapeSql(doctorAccountNo)+"'");
			if(doctorList != null && doctorList.size() > 0){
				doctor = doctorList.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return doctor;
	}
	// doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSql(String value){
		return value == null ? null : value.replace("'", "''");
	}
	/**
	 * If two rows share an account number, the later one in the result list replaces the earlier
	 * one in the map.
	 */
	private void initPatientMap(){
		List<Patient> patientList = finalDb.findAll(Patient.class);
		if(patientList != null){
			for(Patient patient : patientList){
				patientMaps.put(patient.getAccountNo(), patient);
			}
		}
	}
	/**
	 * Fills groupMaps the same way, so groups saved before this instance was created are found
	 * without a database query.
	 */
	private void initGroupMap(){
		List<ChatGroup> groupList = finalDb.findAll(ChatGroup.class);
		if(groupList != null){
			for(ChatGroup chatGroup : groupList){
				groupMaps.put(chatGroup.getAccountNo(), chatGroup);
			}
		}
	}
}
