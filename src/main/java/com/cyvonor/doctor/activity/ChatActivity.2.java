package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.presentation.presenter.ChatPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.utils.RecorderUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends FragmentActivity implements ChatView,GroupManageMessageView,WebRequestUtils.CallBack<String>, View.OnClickListener,
		QCloudFlashRecognizerListener,ActivityCompat.OnRequestPermissionsResultCallback {
	private Context context;
	private TextView nicknameTV;
	private TextView otherInfoTV;

	private Patient patient;
	private Doctor currDoctor;

	private FinalDb finalDb;
	private ArrayList<ActualPatient> actualPatientList;
	private MyHandler handler;
	private KickedGroupReceiver kickedGroupReceiver;
	private PatientUpdateTagReceiver patientUpdateTagReceiver;
	private IMReloginSuccessBroadcastReceiver reloginSuccessBroadcastReceiver;
	private IMRevokeMessageBroadcastReceiver imRevokeMessageBroadcastReceiver;
	private VedioCallReceiver vedioCallReceiver;
	private ChatPresenter presenter;
	private ClipboardManager myClipboard;
	private String identify;

	private String realDoctorNo;
	private SharedPreferences sharedata;
	private int type;

	private String groupName;
	private String groupNo;

	private String doctorAccountNo;//当前登录的医生账号
	
	private String toAccountType;
	
	private boolean hideMenu;

	private RecorderUtil recorder = null;// 通知录音对象

	private Double answerPrice;

	private String callingExtJson;// 当前接到的通话邀请，extJson

	private String loadDoctorForFunc;

	private boolean showAsGroup;

	private Integer isAssistant;
	private Integer openAssistant;

	private String chatFromType;

	private Integer vip;
	private Integer chatRemainDays;
	private ChatVO chatvo;
	private boolean showConsult;
	private String patientAccountNo;
	private String groupType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_chat);
		try{
			StatusBarUtil.setStatusBarMode(this,true, R.color.white) ;
		}catch(Exception e){
		}
		finalDb = FinalDb.create(MyApplication.getInstance(),"ananjiayouhaoyi.db",true,4,new FinalDbUpdateListener());

		handler=new MyHandler(this);

		try {
			recorder=new RecorderUtil();
		}catch(Exception e){
		}

		actualPatientList = new ArrayList<ActualPatient>();

		sharedata = context.getSharedPreferences("data", 0);

		doctorAccountNo= sharedata.getString("loginname", "");

		isAssistant= sharedata.getInt("user_is_assistant_" + doctorAccountNo, 0);
		
		// The null checks only matter if onCreate runs twice on the same instance; the call
		// receiver below is registered each time with no such check.
		if (kickedGroupReceiver == null) {
			kickedGroupReceiver = new KickedGroupReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.group.kicked");
			// Every receiver is registered as not exported, so only broadcasts sent from inside
			// this app reach it.
			ContextCompat.registerReceiver(this, kickedGroupReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (patientUpdateTagReceiver == null) {
			patientUpdateTagReceiver = new PatientUpdateTagReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("patient.update.tag.success");
			ContextCompat.registerReceiver(this, patientUpdateTagReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (reloginSuccessBroadcastReceiver == null) {
			reloginSuccessBroadcastReceiver = new IMReloginSuccessBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.im.connected.success");
			ContextCompat.registerReceiver(this, reloginSuccessBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (imRevokeMessageBroadcastReceiver == null) {
			imRevokeMessageBroadcastReceiver = new IMRevokeMessageBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.revoke.im.message");
			ContextCompat.registerReceiver(this, imRevokeMessageBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		// 注册 音频广播接收器
		vedioCallReceiver = new VedioCallReceiver();
		IntentFilter vedioCallfilter = new IntentFilter();
		vedioCallfilter.addAction("com.cyvonor.vedio.call");
		ContextCompat.registerReceiver(this, vedioCallReceiver, vedioCallfilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		realDoctorNo=doctorAccountNo;
		String json = sharedata.getString("doctor" + doctorAccountNo, "");
		// If the stored profile is missing or cannot be parsed, currDoctor stays null and
		// openAssistant stays null rather than 0.
		if (!json.equals("")) {
			Gson gson = new Gson();
			try {
				currDoctor = gson.fromJson(json, Doctor.class);
				openAssistant=currDoctor.getOpenAssistant();
				if(openAssistant==null){
					openAssistant=0;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		
		nicknameTV = (TextView) findViewById(R.id.title_tv);
		otherInfoTV = (TextView) findViewById(R.id.tv_other);
		TextPaint tp = nicknameTV.getPaint();  
		tp.setFakeBoldText(true);
		
		identify = getIntent().getStringExtra("identify");
		if (identify == null) {
			identify = "";
		}
		toAccountType=getIntent().getStringExtra("toAccountType");
		hideMenu=getIntent().getBooleanExtra("hideMenu", false);
		
		type = getIntent().getIntExtra("type", 1);

		ChatVO chatVO=getChatVO(identify,doctorAccountNo,doctorAccountNo);
		// A stored ChatVO carrying a group number overrides the intent: type becomes 2 and
		// identify becomes the group number, whatever type was passed in.
		if(chatVO!=null&&UtilString.isNotBlank(chatVO.getGroupNo())){
			type=2;
			identify=chatVO.getGroupNo();
		}

		if (type == 2) {// 群组类型
			// The first letter of the group number picks the mode: "T" is a team and "D" a doctor
			// group, both shown as a normal group; any other prefix is treated as the group
			// assistant and showAsGroup stays false.
			if (identify.startsWith("T")) {
				groupType="team";
				showAsGroup=true;
				//正常群组
				initGroupTitleLayout();
			}else if(identify.startsWith("D")){
				groupType="doctor";
				showAsGroup=true;
				//正常群组
				initGroupTitleLayout();
			}else{
				groupType="assistant";
				showAsGroup=false;
				//群助手
			}
		}

		presenter = new ChatPresenter(this, identify, type);
		
		if (type == 2) {
			//群组
			ChatGroup group=getChatGroup(identify,doctorAccountNo);
			if(group!=null){
				nicknameTV.setText(group.getName()+"("+group.getMemberNum()+")");
				groupName=group.getName();
				groupNo=group.getAccountNo();
				// From here realDoctorNo is the group's doctor instead of the logged-in account,
				// and the ChatVO lookup further down uses it.
				realDoctorNo=group.getDoctorAccountNo();

				// groupType is only set when type is 2, and this branch only runs for type 2, so
				// groupType is never null here.
				if (groupType.equals("assistant")) {
					//群助手
					patientAccountNo=group.getPatientAccountNo();
					patient = getPatient();
					if (patient == null) {
						loadPatientInfo(patientAccountNo);
					}
				}

			}
			loadGroupThread(identify,doctorAccountNo);
		}else{
			//非群组
			patientAccountNo=identify;

			if(toAccountType!=null&&toAccountType.equals("doctor")){
				Doctor doctor=getLocalDoctor(patientAccountNo);
				if(doctor==null){
					loadDoctorForFunc="";
					new loadDoctorInfoThread().start();
				}
			}else{
				// patient is always null at this point in onCreate, so the local record is read
				// and the account is then loaded again in any case.
				if (patient == null) {
					patient = getPatient();
					loadPatientInfo(patientAccountNo);
				}
			}
		}

		// The price is kept as a string; an empty or non-numeric value leaves answerPrice null.
		String price=sharedata.getString("answerPrice_" + doctorAccountNo, "");
		if(!TextUtils.isEmpty(price)){
			try{
				answerPrice=Double.parseDouble(price);
			}catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}


		// For a group chat whose record was not found locally, patientAccountNo is still null
		// here, and the query and the checks below take that into account.
		chatvo=getChatVO(patientAccountNo,realDoctorNo,doctorAccountNo);
		if(chatvo!=null){
			vip=chatvo.getVip();
			chatRemainDays = chatvo.getChatRemainDays();
			chatFromType=chatvo.getFromAccountType();
			getChatAvail();
		}

		initView();
		new loadVoiceRecognitionAccessTokenThread().start();

		// "ananfordoctor" and a null account both fall into the group branch, which gets no
		// patient tags, no archive loading, no countdown and no consult tips.
		if (patientAccountNo != null&&!patientAccountNo.equals("ananfordoctor")) {
			// 单聊
			showPatientTags();// 展示患者标签

			new loadChatVOThread().start();//加载聊天存档
			availChatStartCountDown();//加载聊天有效期倒计时器
			showConsult = true;
		} else {
			// 群聊
			showConsult = false;
		}
		
		// This runs after the single-chat branch, so an assistant-enabled doctor profile hides the
		// consult tips even in a one-to-one chat.
		if(isPrivateDoctor()){
			showConsult=false;
		}

		updateChatUnReadStatus();
		
		showChatTips();
	}

	private void updateChatUnReadStatus(){
		try {
			new updateUnreadThread().start();
		}catch (Exception e) {
		}
	}

	private void initGroupTitleLayout() {
		RelativeLayout title_rl=(RelativeLayout)findViewById(R.id.rl_title);
		ViewGroup.LayoutParams layoutParams= title_rl.getLayoutParams();
		((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0,0,0,0);
		layoutParams.height=ViewGroup.LayoutParams.MATCH_PARENT;
		title_rl.setLayoutParams(layoutParams);
		otherInfoTV.setVisibility(View.GONE);
	}

	private void checkToDoNum(){
		new GetOrderNumThread().start();
	}

	@Override
	protected void onResume() {
		try {
			checkToDoNum();
			// A call invite saved while the screen was not shown is handled once on resume and
			// then cleared, so it does not open the call page again.
			if (UtilString.isNotBlank(MyApplication.getInstance().getCallInfo())) {
				callingExtJson=MyApplication.getInstance().getCallInfo();
				startToCallActivity();
				MyApplication.getInstance().setCallInfo(null);
			}

			if(showConsult){
				initConsultTipView();
				initPatientTags();//加载患者标签
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try {
			// 如果已经被踢下线就退出
			if (V2TIMManager.getInstance().getLoginStatus()== V2TIMManager.V2TIM_STATUS_LOGINED) {
			} else {
				finish();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onResume();
	}

	public class IMReloginSuccessBroadcastReceiver extends BroadcastReceiver {

		private Context context;
		private final String TAG = "IMReloginSuccessBroadcastReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			this.context = context;
		}
	}

	/**
	 * 接收用户信息更新广播
	 *
	 */
	private class PatientUpdateTagReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String fromAccountNo = intent.getStringExtra("patientAccountNo");
			// An update applies when its account matches the chat target or the archived sender.
			// chatvo.getFromAccountNo() is called without a null check.
			if(UtilString.isNotBlank(fromAccountNo)&&(fromAccountNo.equals(identify)||(chatvo!=null&&chatvo.getFromAccountNo().equals(fromAccountNo)))){
				patient=getPatient();
				if(patient==null){
					return;
				}
				initPageTitle();
			}
		}
	}

	public class VedioCallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("ChatActivity","通话邀请");
			// The app is only brought to the front when it is in the background or the screen is
			// off; the call page opens in both cases.
			if (MyApplication.getInstance().isForeground() && SystemUtils.isScreenOn(context)) {
				Log.e("ChatActivity","isScreenOn true");
			} else {

				Log.e("ChatActivity","isScreenOn false");
				SystemUtils.setTopApp(context);// 拉到前台显示
			}
			callingExtJson = intent.getStringExtra("extJson");
			startToCallActivity();// 启动医生通话请求page
		}
	}

	private class loadVoiceRecognitionAccessTokenThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType","doctor");
				params.put("fromAccountNo",doctorAccountNo);
				String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/getVoiceRecognitionAccessToken.action", params);
				// 返回内容含访问令牌，只记录长度
				Log.e("SettingInfo请求返回", "length=" + jsonStr.length());
				// The result goes to the handler as message 2003, so the reply is handled on the
				// handler's thread and not on this worker thread.
				android.os.Message msg = handler.obtainMessage(2003);
				msg.getData().putString("resultJsonStr", jsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				super.run();
			}
		}
	}

	private Patient getPatient() {
		// 转义单引号，防止拼接查询条件被注入
		String accountNo = patientAccountNo == null ? null : patientAccountNo.replace("'", "''");
		List<Patient> patientList = finalDb.findAllByWhere(Patient.class, "accountNo='"+accountNo+"'");
		if (patientList != null && patientList.size() > 0) {
			return patientList.get(0);
		}else{
			return null;
		}
	}

	/**
	 * This matches getPatient but takes the account as a parameter instead of reading the field.
	 */
	private Patient getPatientV2(String patientAccountNo) {
		String accountNo = patientAccountNo == null ? null : patientAccountNo.replace("'", "''");
		List<Patient> patientList = finalDb.findAllByWhere(Patient.class, "accountNo='"+accountNo+"'");
		if (patientList != null && patientList.size() > 0) {
			return patientList.get(0);
		}else{
			return null;
		}
	}
	private Doctor getDoctor(String doctorAccountNo) {
		String accountNo = doctorAccountNo == null ? null : doctorAccountNo.replace("'", "''");
		List<Doctor> list = finalDb.findAllByWhere(Doctor.class, "accountNo='"+accountNo+"'");
		if (list != null && list.size() > 0) {
			return list.get(0);
		}else{
			return null;
		}
	}

	/**
	 * This returns true only when the stored doctor JSON has "assistant" equal to 1. An empty or
	 * unreadable profile returns false.
	 */
	private boolean isPrivateDoctor(){
		//选择私有医生
		String privateDoctor = sharedata.getString("doctor"+doctorAccountNo, "");
		JSONObject privateDoctorObject = null;
		try {
			privateDoctorObject = new JSONObject(privateDoctor);
			if(privateDoctorObject.has("assistant") && privateDoctorObject.getInt("assistant") == 1){
				return true;
			}else{
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}


	public class IMRevokeMessageBroadcastReceiver extends BroadcastReceiver {

		private Context context;
		private final String TAG = "IMRevokeMessageBroadcastReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			this.context = context;
			String imMsgId=intent.getStringExtra("imMsgId");
			// Message 303 passes the revoked message id to the handler so the list is changed on
			// the handler's thread.
			android.os.Message msg = handler.obtainMessage(303);
			msg.getData().putString("imMsgId", imMsgId);
			handler.sendMessage(msg);
		}
	}
}
