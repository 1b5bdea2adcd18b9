/*
 * Main tabbed screen for a doctor account. It builds a bottom TabHost whose tabs swap fragments in
 * one container, logs the account into the Tencent IM SDK with a cached userSig, and starts
 * background syncs of patients, team doctors, consult settings and device info. Network replies,
 * broadcast receivers and worker threads report back through MyHandler, which maps integer
 * what-codes to methods of this activity on the main thread. A chain of handler messages drives
 * the app update: notification check, update XML fetch, permission prompts, download service, then
 * install. Shared state lives in the "data" preferences, mostly under keys ending in the account
 * number, and in one FinalDb database.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.fragment.AccountFragment;
import com.cyvonor.doctor.fragment.AssistantChatFragment;
import com.cyvonor.doctor.fragment.DiscoverFragment_New;
import com.cyvonor.doctor.fragment.NewsListFragment;
import com.cyvonor.doctor.fragment.PatientListFragment;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.doctor.service.UpdateVersionService;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientList;
import com.cyvonor.model.UnReadBean;
import com.cyvonor.model.UpdateVersionBean;
import com.cyvonor.util.BadgeUtil;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.MD5;
import com.cyvonor.util.MediaSoundUtil;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.RSA2Util;
import com.cyvonor.util.ShortcutUtils;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.DialogUpgrade;
import com.cyvonor.view.DummyTabContent;
import com.cyvonor.view.RoundImageView;
import com.blankj.utilcode.util.AdaptScreenUtils;
import com.google.gson.Gson;
import com.huawei.agconnect.AGConnectInstance;
import com.qq.xg.common.NotificationService;
import com.squareup.picasso.Picasso;
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMMessageExtension;
import com.tencent.imsdk.v2.V2TIMMessageReceipt;
import com.tencent.imsdk.v2.V2TIMSDKListener;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMUserStatus;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.presentation.event.RefreshEvent;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.NotifyObserverObject;
import com.tencent.qcloud.timchat.model.UserInfo;
import com.tencent.qcloud.timchat.utils.ForceOfflineBroadcastReceiver;
import com.tencent.qcloud.timchat.utils.PushUtil;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Acts as its own callback for several APIs. WebRequestUtils async replies land in
 * onSuccess/onFailure and are told apart by request URL. The IM login result lands in
 * onSuccess()/onError(int,String). Permission results go through PermissionUtils, and RefreshEvent
 * notifications arrive in update.
 */
public class IndexActivity extends FragmentActivity implements WebRequestUtils.CallBack<String>, ActivityCompat.OnRequestPermissionsResultCallback,
V2TIMCallback, Observer {
	
	private final String TAG = IndexActivity.class.getSimpleName();

	Intent chatServer;

	/**
	 * Tab tags double as fragment tags. Each setTab* method adds its fragment under the tab's
	 * name, and MyOnTabChangeListener finds it again by the same string, so the two must stay
	 * identical.
	 */
	public final static String TAB_ASSISTANT_CHAT_NAME = "assistantChatList";
	/**
	 * These index constants only choose a highlight case in changeTextColor. They are not TabHost
	 * positions, because initTab adds the home tab first, then one chat tab, then news and
	 * account.
	 */
	public static final int TAB_ASSISTANT_CHAT_INDEX = 5;

	public final static String TAB_CONVERSATION_NAME = "conversationList";
	public static final int TAB_CHATLIST_INDEX = 0;
	public final static String TAB_PATIENTLIST_NAME = "doctorList";
	public static final int TAB_DOCTORLIST_INDEX = 1;
	public final static String TAB_APPOINTMENT_NAME = "appointment";
	public static final int TAB_APPOINTMENT_INDEX = 2;
	public final static String TAB_ACCOUNTE_NAME = "account";
	public static final int TAB_ACCOUNTE_INDEX = 3;

	public final static String TAB_NEWS_NAME = "newsList";
	public static final int TAB_NEWS_INDEX = 4;

	/**
	 * Request codes for settings screens opened with startActivityForResult. onActivityResult
	 * posts what-code 115 for all three, so coming back from any of them runs the version check
	 * again.
	 */
	private final int REQUEST_CODE_INSTALL_SETTING_UNKNOW_APP = 1000;
	private final int REQUEST_CODE_NOTIFICATION = 1001;
	private final int REQUEST_CODE_MANAGE_ALL_FILES_ACCESS_PERMISSION = 1002;

	private TabHost tabHost;
	private TabWidget tabWidget;
	private RelativeLayout layout;
	private RelativeLayout tabIndicator_ChatList, tabIndicator_assistantChatList,tabIndicator_Appointment, tabIndicator_Account, tabIndicator_News;
	private ConversationFragment conversationFragment;
	private PatientListFragment patientFragment;
	private NewsListFragment newsListFragment;
	private DiscoverFragment_New DiscoverFragment_New;
	private AccountFragment accountFragment;
	private AssistantChatFragment assistantChatFragment;
	private ImageView ivTab_ChatList,ivTab_assistantChatList, ivTab_Appointment,ivTab_News,ivTab_Account,ivTab_Account_unread;
	private TextView tvTab_ChatList, tvTab_assistantChatList,tvTab_Appointment,tvTab_News,tvTab_Account,tvUnreadNum;

	/**
	 * The "data" preferences file. Most keys get accountNo appended, so the values of different
	 * logins on one device stay apart.
	 */
	private SharedPreferences sharedata;
	private Context context;
	private FinalDb finalDb;
	/**
	 * userSig starts as the value stored for this account. loadUserSigThread overwrites both
	 * fields from the server, and relogin then persists them.
	 */
	private String userSig, expireTime;
	/**
	 * Created in onCreate before the SDK listener and the login start, since their callbacks and
	 * every worker thread post to it.
	 */
	private MyHandler handler = null;
	/**
	 * Set by the first back press in exit() and cleared by the second.
	 */
	boolean isExit;
	private boolean isConflictDialogShow;
	private NotificationManager manager;
	private android.app.AlertDialog.Builder conflictBuilder;
	private ForceOfflineBroadcastReceiver forceOfflineBroadcastReceiver;
	private IMReloginBroadcastReceiver disconnectedOfflineBroadcastReceiver;
	private AppUpdateReceiver appUpdateReceiver;
	private CancelInstallAPPReceiver cancelInstallAPPReceiver;
	private PackageInfo mPi;
	/**
	 * versionNameCode is versionName without dots, padded to at least three digits. It is the
	 * number compared with the server version from the update XML.
	 */
	private int initvalue = 0, versionCode, versionNameCode;
	public boolean isConflict = false;
	private ImageView forumUnreadTV;
	private MsgReceiver forumReceiver;
	private DialogSelect installDialog;
	/**
	 * Loaded from preferences in onCreate. While this flag is true, loadDoctorPatients drops
	 * latestQueryDate and asks for the full patient list.
	 */
	private boolean force_update_patient = false;
	/**
	 * Written by loadDoctorPatients on the AsyncTask worker and read later by the thread that
	 * syncLocalPatients starts. Both lists are replaced only when the reply has errorCode ACK.
	 */
	ArrayList<Patient> deletedPatients = null;
	ArrayList<Patient> newPatients = null;
	private String latestQueryDate;
	private PackageManager mPm;
	private String versionName;
	private UpdateVersionBean versionBean;
	private DialogUpgrade upgradeDialog;
	private boolean isUpdateShowed;//已经提示过更新
	private String pageUrl = "", pushType = "", reportId = "", questionId = "";
	private DialogMsgOpt forceDialog;
	private boolean isIgnore = false;
	/**
	 * Each flag blocks a second copy of its dialog while one is shown; the dismiss listeners clear
	 * them again.
	 */
	private boolean isPopImport = false, isPopLuckyMoney = false;
	private String callingOrderNo = "", callingDetailId = "", callingDoctorAccountNo = "", callBusinessType = "";
	private String vedioModel = "";
	private SyncPatientsTask syncPatientsTask;
	private NewMessageBroadcastReceiver newMessageReceiver;
	private DialogSelect dialog;
	/**
	 * Set by checkVersion, so repeated calls do nothing until the update XML reply is parsed in
	 * onSuccess.
	 */
	private boolean versionChecking = false;
	private VedioCallReceiver vedioCallReceiver;
	/**
	 * Call-invite JSON from the latest call broadcast, or from the call info cached in
	 * MyApplication. startToCallActivity copies it into a delayed handler message.
	 */
	private String callingExtJson;
	private VedioEndCallReceiver vedioEndCallReceiver;
	/**
	 * Per-account role flag read in onCreate. A value of 1 gives the assistant chat tab and the
	 * team sync. A value of 0 or null gives the conversation tab and registers the call receivers.
	 */
	private Integer isAssistant = 0;
	private String accountNo; 
	private NotificationService notificationService;  
	private int allRecorders;
	private NetworkChangeReceiver networkChangeReceiver;
	/**
	 * Holds 1 while a network is available. NetworkChangeReceiver triggers an IM reconnect only on
	 * a change from 0 back to 1.
	 */
	private Integer networkAvail = 1;
	/**
	 * Kept so onDestroy can remove the same listener instance that initSdkListener added.
	 */
	private V2TIMSDKListener v2TIMSDKListener;

	/**
	 * Read by addSystemErrorThread when it runs, so the text set just before start() is what gets
	 * reported.
	 */
	private String appErrorContent;

	private long startTest = 0;
	/**================================腾讯消息推送部分================================**/
	private Integer unreadTotalCount = 0;
	/**
	 * At 0, the next login error may start one userSig refresh. It is 1 while that refresh runs,
	 * and returns to 0 in relogin or when the refresh fails, so repeated errors do not start
	 * several refresh threads.
	 */
	private Integer reloginStatus =0;

	/**
	 * Setup order matters. Preferences and the handler come first, the IM login and tab building
	 * depend on accountNo and isAssistant, and the version, unread and patient requests start
	 * last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window setup, IM login, tabs and most receivers share this one catch. An exception part
		// way skips the rest of this block, but the remaining onCreate code still runs.
		try{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		
			// Status-bar styling errors are swallowed on their own, so they cannot stop
			// setContentView. On M and later the light-status-bar flag is ORed into the current
			// visibility bits instead of replacing them.
			try{
				StatusBarUtil.setTranslucentStatus(this);
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			        View decorView = getWindow().getDecorView();
			        if (decorView != null) {
			            int vis = decorView.getSystemUiVisibility();
			            vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			            decorView.setSystemUiVisibility(vis);
			        }
			    }
			}catch(Exception e){
			    
			}
			
			setContentView(R.layout.activity_index);
			context=this;
			handler=new MyHandler(this);
			// Opens the local database with debug on, schema version 4 and an upgrade listener.
			// The patient sync, team sync and gotoLogin all use this instance.
			finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
			sharedata = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
			// An absent login name gives an empty accountNo, which is then used in every
			// per-account key and as the IM user id.
			accountNo = sharedata.getString("loginname","");
			// Read before findTabView and initTabContent, because which chat tab gets built
			// depends on it.
			isAssistant = sharedata.getInt("user_is_assistant_"+accountNo,0);
			
			// Channels and the SDK listener are set up before the login, so the listener is in
			// place for the connection events. Tab views are found before initTabContent wires
			// them into the TabHost.
			createNotificationChannel();
			initSdkListener();
			initTimChat();
			MyApplication.getInstance().init();
			clearNotification();
			findTabView();
			initTabContent();
			
			// Consult prices and tips are fetched only when this account has no cached price
			// string yet.
			if(Util.isEmpty(sharedata.getString("consultPricePre_"+accountNo,""))){
				new getConsultSettingThread().start();//加载问诊价格及提示
			}
			
			//被踢下线广播
			forceOfflineBroadcastReceiver = new ForceOfflineBroadcastReceiver();
			// Every receiver registered in onCreate is unregistered in onDestroy when its field is
			// non-null.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.im.force.offline");
			// Registered as not exported, so only broadcasts sent within this app reach this
			// receiver. The same holds for the other ContextCompat registrations below.
			ContextCompat.registerReceiver(this, forceOfflineBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
			//自己注册的被动下线广播
			disconnectedOfflineBroadcastReceiver = new IMReloginBroadcastReceiver();
			// Any action.im.disconnected.offline broadcast makes IMReloginBroadcastReceiver post
			// what-code 11, which runs initTimChat again.
			IntentFilter intentFilter3 = new IntentFilter();
			intentFilter3.addAction("action.im.disconnected.offline");
			ContextCompat.registerReceiver(this, disconnectedOfflineBroadcastReceiver, intentFilter3, ContextCompat.RECEIVER_NOT_EXPORTED);
			//网络变化广播
			IntentFilter intentFilter2 = new IntentFilter();
			// Connectivity changes are watched so IM can reconnect when the network comes back.
			// This receiver is registered with the plain registerReceiver call.
			intentFilter2.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			networkChangeReceiver = new NetworkChangeReceiver();  
	        registerReceiver(networkChangeReceiver, intentFilter2);	
	        
	        //如果不是助手就弹出音频视频通知
	        if(isAssistant==null || isAssistant==0) {
		        // Call receivers are registered only for non-assistant accounts. For assistants,
		        // the call broadcasts sent further down from a chat-call push reach no receiver in
		        // this activity.
		        vedioCallReceiver = new VedioCallReceiver();
				IntentFilter vedioCallfilter = new IntentFilter();
				vedioCallfilter.addAction("com.cyvonor.vedio.call");
				ContextCompat.registerReceiver(this, vedioCallReceiver, vedioCallfilter, ContextCompat.RECEIVER_NOT_EXPORTED);
				//endCall
				vedioEndCallReceiver = new VedioEndCallReceiver();
				IntentFilter vedioEndCallfilter = new IntentFilter();
				vedioEndCallfilter.addAction("com.cyvonor.vedio.endcall");
				ContextCompat.registerReceiver(this, vedioEndCallReceiver, vedioEndCallfilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	        }
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// The flag is reset right before the check, so a conflict extra on the launching intent
		// always shows the dialog once.
		isConflictDialogShow = false;
		if (getIntent().getBooleanExtra("conflict", false) && !isConflictDialogShow) {
			showConflictDialog();
		}
		notificationService =  NotificationService.getInstance(this);
		// MsgReceiver turns report-type push refreshes into action.updatePatient broadcasts.
		forumReceiver = new MsgReceiver();
		IntentFilter intentFilter1=new IntentFilter();
		intentFilter1.addAction("com.qq.xg.activity.UPDATE_LISTVIEW");
		ContextCompat.registerReceiver(this, forumReceiver, intentFilter1, ContextCompat.RECEIVER_NOT_EXPORTED);
		String romName = Build.MANUFACTURER;
		String devType = romName.toLowerCase(Locale.ENGLISH);
		if (devType.contains("huawei")) {
		}
		// Registers this device and its brand with the server on a separate thread.
		new AddDeviceThread().start();
		// These flags are rewritten on every creation of this activity, resetting per-launch state
		// kept in preferences.
		sharedata.edit().putBoolean("isFirstPatientList", true).commit();
		sharedata.edit().putBoolean("isFirstDiscover", true).commit();
		
		sharedata.edit().putBoolean("isAppFirstChat", true).commit();
		sharedata.edit().putBoolean("popuped", false).commit();
		
		// The update flow finishes through these two receivers. action.appUpdate carries the
		// downloaded APK path to showResultDialog via what-code 6, and action.cancel.install
		// closes the install dialog via what-code 117.
		appUpdateReceiver = new AppUpdateReceiver();
		IntentFilter appUpdateFilter = new IntentFilter();
		appUpdateFilter.addAction("action.appUpdate");
		ContextCompat.registerReceiver(this, appUpdateReceiver, appUpdateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		cancelInstallAPPReceiver = new CancelInstallAPPReceiver();
		IntentFilter cancelInstallAPPFilter = new IntentFilter();
		cancelInstallAPPFilter.addAction("action.cancel.install");
		ContextCompat.registerReceiver(this, cancelInstallAPPReceiver, cancelInstallAPPFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		// Must run before updateAppInfo and the version check, which read versionCode, versionName
		// and versionNameCode.
		initAppVersionINfo();
		updateAppInfo();
		// Every path through checkNotificationEnable ends in what-code 115, either directly or
		// after the notification dialog or settings screen. So this call also starts the version
		// check.
		checkNotificationEnable();
		// Both replies come back in onSuccess. A positive chat count updates the badge, and the
		// article reply can show the lucky-money dialog.
		loadUnReadNum();
		refreshLastTime();
		
		// An empty stored date is still sent as latestQueryDate. Only the force flag makes the
		// request a full one; it stays true until the first non-blank reply clears it.
		latestQueryDate = sharedata.getString("lastdatetoupdatepatientlist", "");
		force_update_patient = sharedata.getBoolean("force_update_patient_version_2", true);
		if(syncPatientsTask!=null && syncPatientsTask.getStatus() == AsyncTask.Status.RUNNING){
			syncPatientsTask.cancel(true);
		}
		// Patients are fetched on the AsyncTask worker. onPostExecute then hands the result to
		// syncLocalPatients, which writes the database on yet another thread.
		syncPatientsTask =  new SyncPatientsTask();
		syncPatientsTask.execute();
		
		// Only assistants load their team's doctors into the local database.
		if(isAssistant!=null && isAssistant==1){
			new GetDoctorTeamThread().start();//加载医助的团队信息
		}
		
		// If the server answers that the account is unavail, the thread posts 9999 and gotoLogin
		// logs the user out.
		new CheckAccountStatusThread().start();
		
		// A notification tap can start this screen with a push bundle. Its type, object id and URL
		// go to MyApplication.gotoActivity for routing.
		Bundle bundle = getIntent().getBundleExtra("com.cyvonor.push.msg.bundle");
		if(bundle != null){
			String messageType = bundle.getString("messageType");
			String messageObjectId = bundle.getString("messageObjectId");
			String messageUrl = bundle.getString("messageUrl");
			Log.e("push==","PUSH_EXTRA_BUNDLE=="+bundle.toString());
			MyApplication.getInstance().gotoActivity(this,messageType,messageObjectId,messageUrl, false);
		}else{
			Log.e("push==","PUSH_EXTRA_BUNDLE== is null ");
		}

		// Chat-call pushes are replayed as the same broadcasts a live call uses. vedioConnecting
		// becomes com.cyvonor.vedio.call and vedioDisconnected becomes com.cyvonor.vedio.endcall;
		// other types are ignored, and bad JSON is only logged.
		Bundle chatCallBundle = getIntent().getBundleExtra("com.cyvonor.push.msg.bundle.chatcall");
		if(chatCallBundle != null){
			Log.e("push==chatCallBundle",chatCallBundle.getString("ext"));
			//预约行程音视频处理
			try {
				String extJson = chatCallBundle.getString("ext");
				JSONObject jsonObj = new JSONObject(extJson);
				String businessType = jsonObj.getString("businessType");
				if(businessType.equals("vedioConnecting")){
					Intent connectIt = new Intent("com.cyvonor.vedio.call");
					connectIt.putExtra("extJson", jsonObj.toString());
					MyApplication.getInstance().sendBroadcast(connectIt);
				}else if(businessType.equals("vedioDisconnected")){
					Log.e(TAG,"endCallType==sendBroadcast");
					Intent endCallIt = new Intent("com.cyvonor.vedio.endcall");
					endCallIt.putExtra("extJson", jsonObj.toString());
					MyApplication.getInstance().sendBroadcast(endCallIt);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 初始化tab按键事件
	 */
	private void initTabContent() {
		// The listener is set before initTab adds tabs, because TabHost selects the first tab it
		// receives and fires the listener. That call is what attaches the home fragment.
		FragmentManager fm = getSupportFragmentManager();
		tabHost.setOnTabChangedListener(new MyOnTabChangeListener(fm));
		tabHost.setCurrentTabByTag(TAB_APPOINTMENT_NAME);
		tabHost.setup();

		initTab();
	}
	
	/**
	 * Reads this account's userSig from preferences on every call, stores the id and signature in
	 * the shared UserInfo, and logs in. relogin and what-code 11 call it again, so a freshly saved
	 * signature is picked up.
	 */
	private void initTimChat(){
		try {
			startTest = new Date().getTime();
			SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
			int loglvl = sp.getInt("loglvl", 4);

			UserInfo.getInstance().setId(accountNo);
			userSig = sp.getString("IMUserSig_" + accountNo, "");
			UserInfo.getInstance().setUserSig(userSig);

			loginToTim();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The conversation tab exists only for non-assistant accounts; for assistants this tag matches
	 * no tab.
	 */
	public void gotoConversation(){
		tabHost.setCurrentTabByTag(TAB_CONVERSATION_NAME);
		tabHost.setup();
	}

	/**
	 * Broadcasts action.im.connecting before the attempt. The result arrives in onSuccess() or
	 * onError below because this activity is the callback.
	 */
	public void loginToTim(){
		sendBroadcast(new Intent("action.im.connecting"));
		V2TIMManager.getInstance().login(accountNo,userSig,this);
	}

	/**
	 * Successful IM login; loginSuccess does the follow-up work.
	 */
	@Override
	public void onSuccess() {
		Log.e("imsdk login==","success");
		loginSuccess();
	}

	/**
	 * Reports the error text to the server on a thread, then branches on the SDK code. Two codes
	 * start a single userSig refresh followed by a new login. One logs the user out, one
	 * re-initialises the SDK via what-code 9998, and one shows a network toast. Any other code is
	 * shown to the user.
	 */
	@Override
	public void onError(int code, String desc) {
		Log.e("imsdk login==","failure, code:" + code + ", desc:" + desc);
		try{
			appErrorContent = "IM登录异常：code="+code+" desc="+desc;
			new addSystemErrorThread().start();//上报app报错info
		}catch (Exception e){
			e.printStackTrace();
		}
		if(code == 6206 || code==70001){
			//刷新userSig后重新登录
			if(reloginStatus==0){
				reloginStatus = 1;
				loginByRefreshUserSig();
			}
		}else if(code==6208){
			gotoLogin();
		}else if(code==6013){
			//重新初始化SDK后登录
			handler.sendEmptyMessage(9998);
		}else if(code==9519){
			//当前网络异常
			Toast.makeText(context, "登录失败：当前网络异常",Toast.LENGTH_LONG).show();
		}else{
			Toast.makeText(context, "登录异常请与客服联系，错误码："+code,Toast.LENGTH_LONG).show();
		}
	}

	private void broadcastFriendProfieChanged(){
		Intent intent = new Intent("action.im.friend.profile.changed");
		context.sendBroadcast(intent);
	}
	//广播删除好友
	private void broadcastDelFriendChanged(String patientAccountNo){
		Intent intent=new Intent("action.deletePatient");
		intent.putExtra("patient", patientAccountNo);
		context.sendBroadcast(intent);
	}
	//强制下线广播
	private void broadcastForceOffline(){
		Intent intent = new Intent("action.im.force.offline");
		context.sendBroadcast(intent);
	}

	//通知助手刷新聊天
	private void notifyAssChatRefresh(){
		// Only assistants get this refresh broadcast. It is posted as what-code 212 after the
		// storage permission request with code 100 is granted.
		if (isAssistant!=null && isAssistant==1) {
			Intent intent = new Intent("webview.grant.permission.success");
			MyApplication.getInstance().sendBroadcast(intent);
		}
	}
	
	/**
	 * Restores the badge from the count the last setMsgUnread call saved; posted as what-code 209
	 * right after login.
	 */
	private void initUnReadNum(){
		try {
			int unReadNum = sharedata.getInt("IM_UNREAD_NUM",0);//上次的未读信息数量
			setMsgUnread(unReadNum);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Follow-up after a successful login. It announces the connection and adds a message listener
	 * whose overrides only call the base methods. It then restores the stored unread badge and
	 * fetches this user's own profile to cache the avatar URL.
	 */
	private void loginSuccess() {
		try{
			sendBroadcast(new Intent("action.im.connected.success"));
			PushUtil.getInstance();
			V2TIMManager.getMessageManager().addAdvancedMsgListener(new V2TIMAdvancedMsgListener() {
				@Override
				public void onRecvNewMessage(V2TIMMessage msg) {
					super.onRecvNewMessage(msg);

				}

				@Override
				public void onRecvMessageReadReceipts(List<V2TIMMessageReceipt> receiptList) {
					super.onRecvMessageReadReceipts(receiptList);
				}

				@Override
				public void onRecvC2CReadReceipt(List<V2TIMMessageReceipt> receiptList) {
					super.onRecvC2CReadReceipt(receiptList);
				}

				@Override
				public void onRecvMessageRevoked(String msgID) {
					super.onRecvMessageRevoked(msgID);
				}

				@Override
				public void onRecvMessageModified(V2TIMMessage msg) {
					super.onRecvMessageModified(msg);
				}

				@Override
				public void onRecvMessageExtensionsChanged(String msgID, List<V2TIMMessageExtension> extensions) {
					super.onRecvMessageExtensionsChanged(msgID, extensions);
				}

				@Override
				public void onRecvMessageExtensionsDeleted(String msgID, List<String> extensionKeys) {
					super.onRecvMessageExtensionsDeleted(msgID, extensionKeys);
				}
			});

			handler.sendEmptyMessage(209);
			String loginUserId = V2TIMManager.getInstance().getLoginUser();
			List<String> userId = new ArrayList<>();
			userId.add(loginUserId);
			// Only the logged-in user's id is requested, so the first entry of the reply is this
			// account's profile.
			V2TIMManager.getInstance().getUsersInfo(userId, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
				@Override
				public void onSuccess(List<V2TIMUserFullInfo> v2TIMUserFullInfos) {
					if(v2TIMUserFullInfos!=null && v2TIMUserFullInfos.size()>0){
						String imFaceUrl = v2TIMUserFullInfos.get(0).getFaceUrl();
						String imFaceKey = "IMUserFaceUrl_"+accountNo;
						String imFaceUrlNow = sharedata.getString(imFaceKey,"");
						// A non-empty avatar URL is written under IMUserFaceUrl_<account> only
						// when it differs from the stored one. An empty or failed reply leaves the
						// cache as it is.
						if(!TextUtils.isEmpty(imFaceUrl)){
							if(TextUtils.isEmpty(imFaceUrlNow) || (!TextUtils.isEmpty(imFaceUrlNow) && !imFaceUrlNow.equals(imFaceUrl))){
								//保存当前im头像到本地
								SharedPreferences.Editor sharedatEditor = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
								sharedatEditor.putString(imFaceKey, imFaceUrl);
								sharedatEditor.commit();
							}
						}
					}
				}
				@Override
				public void onError(int i, String s) {

				}
			});
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private boolean shouldMiInit() {
		android.app.ActivityManager am = ((android.app.ActivityManager) getSystemService(android.content.Context.ACTIVITY_SERVICE));
		List<android.app.ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (android.app.ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * gotoLogin sets the UserInfo id to null, which turns this false.
	 */
	public boolean isUserLogin(){
		return UserInfo.getInstance().getId() != null;
	}

	private void needCreateShortCut(){
		//需要创建快捷
		if(!ShortcutUtils.isInstallShortcut(getApplicationContext(),"家有好医")){
			ShortcutUtils.createShortCut(this, SplashActivity.class, R.drawable.ic_launcher, R.string.app_name);
		}
	}
	
	/**
	 * 显示安装弹框
	 */
	
	private void showResultDialog(final String apkPath) {
		// Cancel stores today's date under the version-check key, which keeps the update prompt
		// away until the date string changes, and broadcasts action.cancel.install. Confirm
		// cancels notification id 111 and opens the installer for apkPath.
		installDialog = new DialogSelect(context, "下载完毕，点击确定立即更新。", "", "确定", "稍后安装", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						String dateStr = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
						sharedata.edit().putString("app_version_check_"+accountNo, dateStr).commit();
						Intent intent = new Intent();
						intent.setAction("action.cancel.install");
						sendBroadcast(intent);
						installDialog.dismiss();
						break;
					case R.id.rl_confirm:
						installDialog.dismiss();
						manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						manager.cancel(111);
						gotoInstall(apkPath);
						break;
				}
			}
		});
		installDialog.show();
	}
	
	private void gotoInstall(String apkPath){
		try {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			File file=new File(apkPath);
			// Before Android N the APK is passed as a file URI. From N on it goes through
			// FileProvider under the authority <package>.fileprovider with a read grant. Any
			// failure is shown as a toast with the exception text.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			} else {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri contentUri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider",file);
				intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
			}
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, ""+e.toString(), Toast.LENGTH_SHORT).show();
		}	
	}
	
	/**
	 * 上报版本信息
	 */
	private void updateAppInfo() {
		Log.e("code",""+versionCode);
		Log.e("name",versionName);
		// The server is told about this build only when versionCode differs from the value saved
		// under versionCode; onSuccess saves it after an ACK. Example: saved "120" and running
		// 121, so the request is sent; after the ACK, "121" is saved and later launches skip it.
		String versionCodeLast = sharedata.getString("versionCode", "");
		if (!TextUtils.equals(""+versionCode, versionCodeLast)) {
			Map<String, String> param = new HashMap<String, String>();
			param.put("fromAccountNo", accountNo);
			param.put("fromAccountType", "doctor");
			param.put("appBuild", ""+versionCode);
			param.put("appVersion",versionName);
			param.put("deviceType", "android");
			WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.host.example/gateway/updateAppInfo.action", param, this);
		}
	}
	
	/**
	 * 刷新未读数
	 */
	private void loadUnReadNum(){
		// The count comes back in onSuccess; only a value above zero reaches setMsgUnread.
		Map<String, String> param = new HashMap<String, String>();
		param.put("fromAccountNo", accountNo);
		param.put("fromAccountType", "doctor");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.host.example/gateway/getChatUnReadNum.action", param, this);
	}
	
	private void checkVersion() {
		// Only one update XML request runs at a time. versionChecking is cleared when the XML
		// reply is parsed in onSuccess.
		if (versionChecking) return;
		versionChecking = true;
		WebRequestUtils.getInstance(getApplicationContext()).asynGet("https://m.host.example/download/android/doctor/update.xml", this);
	}
	
	/**
	 * 初始APP相关内容
	 */
	private void initAppVersionINfo() {
		try {			
			mPm = this.getPackageManager();
			mPi = mPm.getPackageInfo(this.getPackageName(), 0);
			versionCode = mPi.versionCode;
			versionName = mPi.versionName;
			// Example: versionName "2.3.1" gives "231", so versionNameCode is 231. "2.3" gives
			// "23", padded with one zero to "230".
			String tmpv = versionName.replace(".", "");
			if(tmpv.length()<3){
				tmpv = tmpv+"0";
			}
			versionNameCode = Integer.parseInt(tmpv);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public String getVersionName(){
		return versionName;
	}
	/**
	 * 升级操作
	 * @param bean
	 */
	private void updateVersion(UpdateVersionBean bean) {
		// Saves the bean for startDownload, then checks permissions before offering the download.
		versionBean = bean;
		try {
			// From Android O on, without the install-unknown-apps permission, the grant dialog is
			// scheduled (what-code 113 after 500 ms) and the method returns without downloading.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				boolean isInstallOnAvail = mPm.canRequestPackageInstalls();
				if (!isInstallOnAvail) {
					//当前版本没有安装权限
					String dateStr = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
					String lastInstallCheckDate = sharedata.getString("install_app_check_"+accountNo, "");
					// The grant dialog appears at most once per date string. An empty stored date
					// sorts below any date, and initCheckInstallDate saves today's date when the
					// user declines.
					if (lastInstallCheckDate.compareTo(dateStr) < 0) {
						handler.sendEmptyMessageDelayed(113, 500);
					}
					return;
				}
			}
			// Below M the storage permissions are requested with code 100, whose grant callback
			// posts 112. Otherwise 112 is posted at once to show the download dialog.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
				List<String> permissions = new ArrayList<String>();
		        permissions.add("android.permission.READ_EXTERNAL_STORAGE");
		        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
				ActivityCompat.requestPermissions(this,
						permissions.toArray(new String[permissions.size()]), 100);
			}else {
				handler.sendEmptyMessage(112);
			}
		}catch (Exception e){

		}
	}

	private void startDownload(){
		// Returns quietly when no update bean has been received.
		if (versionBean == null) return;
		try {
			// Cancel saves today's date under app_version_check_<account>, which the XML handling
			// compares before offering an update again. Confirm passes url, version, versionStr
			// and versionCode to UpdateVersionService.
			upgradeDialog = new DialogUpgrade(context, versionBean.getDescription(), versionBean.getVersionStr(), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.rl_cancel:
							String dateStr = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
							sharedata.edit().putString("app_version_check_"+accountNo, dateStr).commit();
							upgradeDialog.dismiss();
							break;
						case R.id.rl_confirm:

							Intent intent = new Intent(IndexActivity.this, UpdateVersionService.class);
							intent.putExtra("url", versionBean.getUrl());
							intent.putExtra("version", versionBean.getVersion());
							intent.putExtra("versionStr", versionBean.getVersionStr());
							intent.putExtra("versionCode", versionBean.getVersionCode());
							startService(intent);
							upgradeDialog.dismiss();
							break;
					}
				}
			});
			upgradeDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示去授权文件管理
	 */
	private void gotoGrantFileManagePermission() {
		// Shown via what-code 119. Cancel records today's date under the file-manage key. Confirm
		// opens the all-files-access settings for this package, and returning from there posts 115
		// in onActivityResult.
		try {
			installDialog = new DialogSelect(context, "自动升级APP，需要你授权文件管理权限", "", "去授权", "暂不设置", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.rl_cancel:
							installDialog.dismiss();
							initCheckFileManageDate();
							break;
						case R.id.rl_confirm:
							installDialog.dismiss();
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
							intent.addCategory("android.intent.category.DEFAULT");  
							intent.setData(Uri.fromParts("package", context.getPackageName(),null));					
							((Activity)context).startActivityForResult(intent, REQUEST_CODE_MANAGE_ALL_FILES_ACCESS_PERMISSION);
							break;
					}
				}
			});
			installDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示去授权程序安装
	 */
	private void gotoGrantInstallPermission() {
		// Cancel records today's date, so updateVersion skips this dialog for that date. Confirm
		// opens unknown-sources settings on O and later, or security settings before O; returning
		// runs the version check again through 115.
		try {
			installDialog = new DialogSelect(context, "检测到新版本，升级APP需要您授权安装应用权限", "", "去授权", "暂不设置", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
						case R.id.rl_cancel:
							installDialog.dismiss();
							initCheckInstallDate();
							break;
						case R.id.rl_confirm:
							installDialog.dismiss();
							Intent intent = new Intent();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
								// 8.0手机开启安装应用市场的未知来源权限管理
								intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
							} else {
								// 8.0以下手机跳转到安全设置，开启未知来源开关
								intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
							}
							((Activity)context).startActivityForResult(intent, REQUEST_CODE_INSTALL_SETTING_UNKNOW_APP);
							break;
					}
				}
			});
			installDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化TabWidget并加入TabHost中
	 */
	public void setTabChatList(FragmentTransaction ft,ConversationFragment conversation) {
		// Each setTab* method adds a new fragment into realtabcontent under the tab's tag when
		// none exists yet, or reattaches the detached one, then highlights the tab. The caller
		// commits the transaction.
		if (conversation == null) {
			ft.add(R.id.realtabcontent, new ConversationFragment(), TAB_CONVERSATION_NAME);
		} else {
			ft.attach(conversation);
		}
		changeTextColor(TAB_CHATLIST_INDEX);
	}

	public void setTabAppointment(FragmentTransaction ft,DiscoverFragment_New discoverFragment_new) {
		if (discoverFragment_new == null) {
			ft.add(R.id.realtabcontent, new DiscoverFragment_New(context), TAB_APPOINTMENT_NAME);
		} else {
			ft.attach(discoverFragment_new);
		}
		changeTextColor(TAB_APPOINTMENT_INDEX);
	}
	
	public void setTabDoctorList(FragmentTransaction ft,PatientListFragment conversation) {
		if (conversation == null) {
			ft.add(R.id.realtabcontent, new PatientListFragment(), TAB_PATIENTLIST_NAME);
		} else {
			ft.attach(conversation);
		}
		changeTextColor(TAB_DOCTORLIST_INDEX);
	}

	public void setTabAccount(FragmentTransaction ft,AccountFragment accountFragment) {
		if (accountFragment == null) {
			ft.add(R.id.realtabcontent, new AccountFragment(), TAB_ACCOUNTE_NAME);
		} else {
			ft.attach(accountFragment);
		}
		changeTextColor(TAB_ACCOUNTE_INDEX);
	}

	public void setTabAssistant(FragmentTransaction ft,AssistantChatFragment assistantChatFragment) {
		if (assistantChatFragment == null) {
			ft.add(R.id.realtabcontent, new AssistantChatFragment(context), TAB_ASSISTANT_CHAT_NAME);
		} else {
			ft.attach(assistantChatFragment);
		}
		changeTextColor(TAB_ASSISTANT_CHAT_INDEX);
	}
	
	public void setTabNews(FragmentTransaction ft,NewsListFragment newsListFragment) {
		if (newsListFragment == null) {
			ft.add(R.id.realtabcontent, new NewsListFragment(), TAB_NEWS_NAME);
		} else {
			ft.attach(newsListFragment);
		}
		changeTextColor(TAB_NEWS_INDEX);
	}

	/**
	 * 设置隐藏fragment
	 * 
	 * @param transaction
	 *            一个Fragment事务
	 */
	private void DetachesFragment(FragmentTransaction transaction, 
			ConversationFragment conversation,DiscoverFragment_New discoverFragment_new,NewsListFragment newsListFragment,AccountFragment accountFragment,AssistantChatFragment assistantChatFragment) {
		// Detaches every tab fragment that exists, so only the newly chosen one is attached after
		// commit. Detached fragments stay in the manager and are found again by tag.
		if (conversation != null) {
			transaction.detach(conversation);
		}
		if (assistantChatFragment != null) {
			transaction.detach(assistantChatFragment);
		}
		if (newsListFragment != null) {
			transaction.detach(newsListFragment);
		}
		if (discoverFragment_new != null) {
			transaction.detach(discoverFragment_new);
		}
		if (accountFragment !=null) {
			transaction.detach(accountFragment);
		}
	}

	/**
	 * 设置点击时文字及图片并存
	 * @param index
	 */
	public void changeTextColor(int index) {
		//默认显示未选中状态
		ivTab_Appointment.setBackgroundResource(R.drawable.menu_home_gray_3x);
		// All indicators are first reset to gray, then only the one matching index is coloured.
		// Only the chat indicator for the current role exists, so the reset touches either the
		// assistant views or the conversation views. An index with no case leaves every tab gray.
		tvTab_Appointment.setTextColor(getResources().getColor(R.color.tab_menu_color));
		if (isAssistant!=null && isAssistant !=0) {
			ivTab_assistantChatList.setBackgroundResource(R.drawable.menu_chat_gray_3x);
			tvTab_assistantChatList.setTextColor(getResources().getColor(R.color.tab_menu_color));
		}else {
			ivTab_ChatList.setBackgroundResource(R.drawable.menu_chat_gray_3x);
			tvTab_ChatList.setTextColor(getResources().getColor(R.color.tab_menu_color));
		}
		ivTab_Account.setBackgroundResource(R.drawable.menu_mine_gray_3x);
		tvTab_Account.setTextColor(getResources().getColor(R.color.tab_menu_color));
		ivTab_News.setBackgroundResource(R.drawable.clinic_consultant_gray);
		tvTab_News.setTextColor(getResources().getColor(R.color.tab_menu_color));
		
		//业务设置
		switch (index) {
			case TAB_CHATLIST_INDEX:
				//消息已选中
				ivTab_ChatList.setBackgroundResource(R.drawable.menu_chat_blue_3x);
				tvTab_ChatList.setTextColor(getResources().getColor(R.color.green_default));
				break;
			case TAB_APPOINTMENT_INDEX:
				//首页已选中
				ivTab_Appointment.setBackgroundResource(R.drawable.menu_home_blue_3x);
				tvTab_Appointment.setTextColor(getResources().getColor(R.color.green_default));
				break;
			case TAB_ASSISTANT_CHAT_INDEX:
				//助手消息选中
				ivTab_assistantChatList.setBackgroundResource(R.drawable.menu_chat_blue_3x);
				tvTab_assistantChatList.setTextColor(getResources().getColor(R.color.green_default));
				break;
			case TAB_ACCOUNTE_INDEX:
				//我的选中
				ivTab_Account.setBackgroundResource(R.drawable.menu_mine_blue_3x);
				tvTab_Account.setTextColor(getResources().getColor(R.color.green_default));
				break;
			case TAB_NEWS_INDEX:
				//临床会诊选中
				ivTab_News.setBackgroundResource(R.drawable.clinic_consultant_blue);
				tvTab_News.setTextColor(getResources().getColor(R.color.green_default));
				break;
		}
	}

	/**
	 * Hides or shows the whole tab bar, not a single indicator.
	 */
	public void hideBottomMenu(boolean isHide){
		if(isHide){
			tabWidget.setVisibility(View.GONE);
		}else{
			tabWidget.setVisibility(View.VISIBLE);
		}
	}

	/** 
	 * 新增底部菜单View
	 */
	public void findTabView(){

		// Relies on the activity_index layout: the TabHost's first child is a RelativeLayout whose
		// second child is the TabWidget.
		tabHost = findViewById(android.R.id.tabhost);
		layout = (RelativeLayout) tabHost.getChildAt(0);
		tabWidget = (TabWidget) layout.getChildAt(1);

		// Each indicator is inflated against tabWidget for its layout params but not attached;
		// initTab attaches it through a TabSpec.
		tabIndicator_Appointment = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.view_tab_indicator_discover, tabWidget, false);
		tvTab_Appointment = (TextView) tabIndicator_Appointment.findViewById(R.id.title);
		ivTab_Appointment = (ImageView) tabIndicator_Appointment.findViewById(R.id.icon);
		forumUnreadTV =tabIndicator_Appointment.findViewById(R.id.unread_iv);
		//默认显示未选中状态
		ivTab_Appointment.setBackgroundResource(R.drawable.menu_home_gray_3x);
		tvTab_Appointment.setText(R.string.menu_Appointment);
		tvTab_Appointment.setTextColor(getResources().getColor(R.color.tab_menu_color));
		//根据具体业务需求 确定tab如何显示
		if (isAssistant!=null && isAssistant !=0) {
			//助手消息列表
			tabIndicator_assistantChatList = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.view_tab_indicator, tabWidget, false);
			// tvUnreadNum is bound to whichever chat indicator the role gets, so setMsgUnread and
			// cleanChatListIndex work for both roles.
			tvTab_assistantChatList = (TextView) tabIndicator_assistantChatList.findViewById(R.id.title);
			ivTab_assistantChatList = (ImageView) tabIndicator_assistantChatList.findViewById(R.id.icon);
			tvUnreadNum = (TextView) tabIndicator_assistantChatList.findViewById(R.id.unread_msg_number);
			ivTab_assistantChatList.setBackgroundResource(R.drawable.menu_chat_gray_3x);
			tvTab_assistantChatList.setText(R.string.menu_ChatList);//ChatList
			tvTab_assistantChatList.setTextColor(getResources().getColor(R.color.tab_menu_color));
		}else {
			//消息列表消息
			tabIndicator_ChatList = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.view_tab_indicator, tabWidget, false);
			tvTab_ChatList = tabIndicator_ChatList.findViewById(R.id.title);
			ivTab_ChatList = tabIndicator_ChatList.findViewById(R.id.icon);
			tvUnreadNum = (TextView) tabIndicator_ChatList.findViewById(R.id.unread_msg_number);
			ivTab_ChatList.setBackgroundResource(R.drawable.menu_chat_gray_3x);
			tvTab_ChatList.setText(R.string.menu_ChatList);//ChatList
			tvTab_ChatList.setTextColor(getResources().getColor(R.color.tab_menu_color));
		}

		//临床会诊
		tabIndicator_News = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.view_tab_indicator, tabWidget, false);
		tvTab_News = (TextView) tabIndicator_News.findViewById(R.id.title);
		ivTab_News = (ImageView) tabIndicator_News.findViewById(R.id.icon);
		ivTab_News.setBackgroundResource(R.drawable.clinic_consultant_gray);
		tvTab_News.setText(R.string.menu_News);
		tvTab_News.setTextColor(getResources().getColor(R.color.tab_menu_color));
		//我的tab
		tabIndicator_Account = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.view_tab_indicator, tabWidget, false);
		tvTab_Account = (TextView) tabIndicator_Account.findViewById(R.id.title);
		ivTab_Account = (ImageView) tabIndicator_Account.findViewById(R.id.icon);
		// A separate unread dot on the account tab, toggled by showBrokerUnread.
		ivTab_Account_unread = (ImageView) tabIndicator_Account.findViewById(R.id.im_unread_msg1);
		//默认显示未选中状态
		ivTab_Account.setBackgroundResource(R.drawable.menu_mine_gray_3x);
		tvTab_Account.setText(R.string.menu_Account);
		tvTab_Account.setTextColor(getResources().getColor(R.color.tab_menu_color));
	}
	
	public void showBrokerUnread(boolean isShow){
		if(isShow){
			ivTab_Account_unread.setVisibility(View.VISIBLE);
		}else{
			ivTab_Account_unread.setVisibility(View.GONE);
		}
	}

	/** 
	 * 把底部菜单加入TabHost
	 */
	public void initTab() { 	
		// Tabs are added in this order: home, then the assistant or conversation chat tab, then
		// news and account. Each tab's content is a DummyTabContent view; the visible screens are
		// the fragments the change listener places in realtabcontent.
		TabHost.TabSpec tab1 = tabHost.newTabSpec(TAB_APPOINTMENT_NAME);  
		tab1.setIndicator(tabIndicator_Appointment);
		tab1.setContent(new DummyTabContent(getBaseContext())); 
		tabHost.addTab(tab1);
		
		if (isAssistant!=null && isAssistant !=0) {
			TabHost.TabSpec tab3 = tabHost.newTabSpec(TAB_ASSISTANT_CHAT_NAME);
			tab3.setIndicator(tabIndicator_assistantChatList);  
			tab3.setContent(new DummyTabContent(getBaseContext()));   
			tabHost.setCurrentTab(TAB_ASSISTANT_CHAT_INDEX);
			tabHost.addTab(tab3);
		}else {
			TabHost.TabSpec tab5 = tabHost.newTabSpec(TAB_CONVERSATION_NAME);
			tab5.setIndicator(tabIndicator_ChatList);  
			tab5.setContent(new DummyTabContent(getBaseContext()));
			tabHost.addTab(tab5);
		}

		TabHost.TabSpec tab2 = tabHost.newTabSpec(TAB_NEWS_NAME);
		tab2.setIndicator(tabIndicator_News);
		tab2.setContent(new DummyTabContent(getBaseContext())); 
		tabHost.addTab(tab2);
		
		TabHost.TabSpec tab6 = tabHost.newTabSpec(TAB_ACCOUNTE_NAME);
		tab6.setIndicator(tabIndicator_Account);  
		tab6.setContent(new DummyTabContent(getBaseContext()));
		tabHost.addTab(tab6);
	}
	
	/**
	 * A call invite cached while the app was in the background is replayed here and then cleared,
	 * so it is handled once.
	 */
	@Override
	protected void onResume() {
		// 获取是否有缓存的通话邀请
		if (UtilString.isNotBlank(MyApplication.getInstance().getCallInfo())){
			callingExtJson = MyApplication.getInstance().getCallInfo();
			startToCallActivity();
			MyApplication.getInstance().setCallInfo(null);
		}
		super.onResume();
	}

	/**
	 * 请求未读文章数
	 */

	private void refreshLastTime(){
		// The reply is parsed into UnReadBean in onSuccess and, when non-null, handed to
		// showLuckyMoney through what-code 7.
		Map<String, String> param = new HashMap<String, String>();
		param.put("fromAccountType", "doctor");
		param.put("fromAccountNo", accountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.host.example/gateway/getUnReadArticleNum.action", param,
				this);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A RESULT_OK from request 56 that carries patientAccountNo is forwarded as an
		// activity.invitePatient broadcast.
		if (resultCode == RESULT_OK && requestCode == 56) {
			if (data != null) {
				String patientAccountNo = data.getStringExtra("patientAccountNo");
				Intent intent=new Intent();
				intent.setAction("activity.invitePatient");
				intent.putExtra("account", patientAccountNo);
				sendBroadcast(intent);
			}
		}
		// Returning from the notification, install-permission or all-files settings screen runs
		// the version check again through 115, whatever the result code.
		if (requestCode == REQUEST_CODE_NOTIFICATION || requestCode == REQUEST_CODE_INSTALL_SETTING_UNKNOW_APP) {
			handler.sendEmptyMessage(115);
		}
		if (requestCode == REQUEST_CODE_MANAGE_ALL_FILES_ACCESS_PERMISSION) {
			handler.sendEmptyMessage(115);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without a pending conflict, a new intent is treated as entry from a push, and all push
		// notifications are cleared. If pushType is set, an article opens WebViewActivity with
		// pageUrl, and any other type switches to the home tab.
		if (intent.getBooleanExtra("conflict", false) && !isConflictDialogShow) {
			showConflictDialog();
		}else {
			Log.i(TAG,"从信鸽推送进入");
			NotificationService.getInstance(getApplicationContext()).deleteAll();
			Log.i("pushType", pushType+"==");
			if (!TextUtils.isEmpty(pushType)) {
				Intent tmpIntent = new Intent();
				Class clazz = null;
				if (TextUtils.equals(pushType, "article")) {
					clazz = WebViewActivity.class;
					tmpIntent.putExtra("pageUrl", pageUrl);
				}
				
				if (clazz != null) {
					tmpIntent.setClass(IndexActivity.this, clazz);
					startActivity(tmpIntent);
				}else {
					tabHost.setCurrentTabByTag(TAB_APPOINTMENT_NAME);
				}

				// The push fields are cleared so the same push is not handled twice.
				pageUrl = "";
				pushType = "";
				reportId = "";
				questionId = "";
			}

		}
		
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key never reaches super, so it never finishes this activity; exit() decides
		// what happens instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 退出程序
	 * 用户点击的时候调用
	 */
	public void exit() {
		// The first press shows a toast and sets isExit; the next press moves the task to the
		// background and clears it. There is no timeout, so the second press may come at any later
		// time.
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
		} else {
			isExit = false;
			moveTaskToBack(true);
		}
	}


	/**
	 * Swaps tab fragments inside one transaction each time the selected tab changes.
	 */
	class MyOnTabChangeListener implements TabHost.OnTabChangeListener {
		private FragmentManager fragmentManager;

		public MyOnTabChangeListener(FragmentManager fragmentManager) {
			this.fragmentManager = fragmentManager;
		}

		public MyOnTabChangeListener(){

		}

		@Override
		public void onTabChanged(String tabId) {
			// Looks up each tab fragment by tag. A tab not opened yet gives null, which makes its
			// setTab* method create the fragment.
			DiscoverFragment_New = (DiscoverFragment_New) fragmentManager
					.findFragmentByTag(TAB_APPOINTMENT_NAME);
			//如果条件成立表示为医助
			if (isAssistant!=null && isAssistant != 0) {
				assistantChatFragment = (AssistantChatFragment) fragmentManager
						.findFragmentByTag(TAB_ASSISTANT_CHAT_NAME);
			}else {
				conversationFragment = (ConversationFragment) fragmentManager
						.findFragmentByTag(TAB_CONVERSATION_NAME);
			}
			
			accountFragment = (AccountFragment) fragmentManager
					.findFragmentByTag(TAB_ACCOUNTE_NAME);

			newsListFragment = (NewsListFragment) fragmentManager
					.findFragmentByTag(TAB_NEWS_NAME);  
			// One transaction detaches all fragments and attaches or adds the selected one, so a
			// tab switch commits as a single step.
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			DetachesFragment(transaction, conversationFragment, DiscoverFragment_New, newsListFragment, accountFragment, assistantChatFragment);

			if (tabId.equalsIgnoreCase(TAB_CONVERSATION_NAME)) {
				setTabChatList(transaction,conversationFragment);
				updateUnread();
			} else if (tabId.equalsIgnoreCase(TAB_APPOINTMENT_NAME)) {
				setTabAppointment(transaction, DiscoverFragment_New);
			} else if (tabId.equalsIgnoreCase(TAB_ACCOUNTE_NAME)) {
				setTabAccount(transaction, accountFragment);
			} else if (tabId.equalsIgnoreCase(TAB_NEWS_NAME)) {
				setTabNews(transaction, newsListFragment);
			} else if (tabId.equalsIgnoreCase(TAB_ASSISTANT_CHAT_NAME)) {
				setTabAssistant(transaction, assistantChatFragment);
			}
			transaction.commit();
		}
	}
	
	/**
	 * Same parsing and gating as the update.xml branch of onSuccess, applied to the XML string
	 * delivered with what-code 116.
	 */
	private void afterGetUpgradeInfo(String result) {
		try { 
			versionChecking = false;
			UpdateVersionBean bean = null;
			ByteArrayInputStream is = new ByteArrayInputStream(result.getBytes());
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, "utf-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:

						break;
					case XmlPullParser.START_TAG:  
						// An info tag creates the bean. For each child tag, next() moves onto its
						// text event and getText reads the value; the loop's own next() then steps
						// past it. Example: <version>2.4.0</version> gives versionStr "2.4.0" and
						// version 240.
						if (parser.getName().equals("info")) {
							bean = new UpdateVersionBean();
						} else if (parser.getName().equals("version")) {
							eventType = parser.next();
							String v = parser.getText();
							v = v.replace(".", "");
							bean.setVersionStr(parser.getText());
							bean.setVersion(Integer.parseInt(v));
						} else if (parser.getName().equals("url")) {
							eventType = parser.next();
							bean.setUrl(parser.getText());
						} else if (parser.getName().equals("description")) {
							eventType = parser.next();
							bean.setDescription(parser.getText());
						}else if (parser.getName().equals("versionCode")) {
							eventType = parser.next();
							bean.setVersionCode(Integer.parseInt(parser.getText()));
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				eventType = parser.next();
			}
			int currentCode = bean.getVersion();
			if (bean != null) {
				String dateStr = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
				String lastDateStr = sharedata.getString("app_version_check_"+accountNo, "");
				// The prompt is skipped while the saved check date equals today's date string, and
				// it is offered only when the server version is larger. Example: 240 against a
				// local 231 posts what-code 12.
				if (lastDateStr.compareTo(dateStr) < 0) {
					if (bean.getVersion() > versionNameCode) {
						handler.obtainMessage(12, bean).sendToTarget();
					}
				}
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}	
		}
	}

	/**
	 * Re-initialises the IM SDK through MyApplication and logs in again only when initialisation
	 * reports success; reached through what-code 9998 after the matching login error.
	 */
	private void reInitSDK() {
		boolean initImResult = MyApplication.getInstance().initImsdk(getApplicationContext(),3);
		if(initImResult){
			loginToTim();
		}
	}

	/**
	 * 检测是否有通话呼入
	 */
	private void gotoCheckCallIn() {
		// The check thread posts its reply as what-code 114, which calls afterCheckCallInSuccess.
		new checkCallInThead().start();
	}

	/*查询通话呼入*/
	private class checkCallInThead extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountType", "doctor");
				param.put("fromAccountNo", accountNo);
				// A blocking request, run on its own thread; a null reply posts nothing.
				String results = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.host.example/gateway/checkCallIn.action", param);
				Log.i("请求返回", results);
				if (results != null) {
					Message msg = handler.obtainMessage(114);
					msg.getData().putString("resultJsonStr", results);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 判断notification是否需要开启
	 */

	private void checkNotificationEnable() {
		// When notifications are off, the prompt appears at most once per date string. The date is
		// saved before the dialog shows, so leaving without answering still counts as asked that
		// day.
		if (!SystemUtils.areNotificationsEnabled(context)) {
			final String dateStr = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
			final String lastDateStr = sharedata.getString("notification_check_"+accountNo, "");
			if (lastDateStr.compareTo(dateStr) < 0) {
				initCheckNotificationDate();
				dialog = new DialogSelect(context, "消息通知未开启，请先设置", "提示", "去设置", "暂不设置", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_cancel:
								dialog.dismiss();
								handler.sendEmptyMessage(115);
								break;
							case R.id.rl_confirm:
								dialog.dismiss();
								gotoSet();
								break;
						}
					}
				});
				dialog.show();
			}else {
				handler.sendEmptyMessage(115);
			}
		}else {
			handler.sendEmptyMessage(115);
		}
	}

	/**
	 * 设置notification检测日期
	 */
	private void initCheckNotificationDate(){
		// Each init*Date method saves today's formatted date under its own per-account key. The
		// matching check compares against it so the user is asked at most once per date.
		String dateStr = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
		SharedPreferences.Editor sharedatEditor = sharedata.edit();
		sharedatEditor.putString("notification_check_"+accountNo, dateStr);
		sharedatEditor.commit();
	}
	/**
	 * 设置install检测日期
	 */
	private void initCheckInstallDate(){
		String dateStr = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
		SharedPreferences.Editor sharedatEditor = sharedata.edit();
		sharedatEditor.putString("install_app_check_"+accountNo, dateStr);
		sharedatEditor.commit();
	}

	/**
	 * 设置文件管理检测
	 */
	private void initCheckFileManageDate(){
		String dateStr = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
		SharedPreferences.Editor sharedatEditor = sharedata.edit();
		sharedatEditor.putString("install_app_all_file_manage_"+accountNo, dateStr);
		sharedatEditor.commit();
	}

	/**
	 * 取消离线消息通知
	 */
	private void managerCancel() {
		// Cancels notification id 0, the id sendOfflineNotification posts under; what-code 3 calls
		// this shortly after that notification.
		manager.cancel(0);
	}
	/**
	 * 重新登陆
	 */
	private void relogin() {
		// Called through what-code 9 after loadUserSigThread has stored the new signature and
		// expiry in the fields. They are committed before initTimChat, which reads the signature
		// back from preferences.
		SharedPreferences.Editor sharedatEditor = sharedata.edit();
		sharedatEditor.putString("IMUserSig_"+accountNo, userSig);
		sharedatEditor.putString("IMUserSigExpireTime_"+accountNo, expireTime);
		//缓存access_token
		if (UtilString.isNotBlank(userSig)) {
			// The access token is the MD5 of the signature, uppercased and then encrypted with
			// RSA2Util, and stored per account. It is rewritten only when the signature is not
			// blank.
			String accessToken = MD5.getMessageDigest(userSig.getBytes());
			accessToken = accessToken.toUpperCase();
			accessToken= RSA2Util.encrypt(accessToken);
			sharedatEditor.putString("user_access_token_" + accountNo,accessToken);
		}
		sharedatEditor.commit();
		// Clearing reloginStatus lets a later login error start another refresh.
		reloginStatus = 0;
		initTimChat();
	}

	/**
	 * Returns true only when a notice dialog is scheduled; it appears after 3 s. Its withdraw
	 * button saves the server's notify value, so the same notice is not offered again.
	 */
	protected boolean showImportantNotice( final UnReadBean appAdvs) {
		final String localPopupNotifyVal = sharedata.getString("popupNotifyVal", "-1");
		final String onlinePopupNotifyVal = appAdvs.getPopupNotifyVal();
		final String popupNotifyUrl = appAdvs.getPopupNotifyUrl();//popupNotifyUrl
		final String popupNotifyExpired = appAdvs.getPopupNotifyExpired();
		if (isPopImport) return false;
		// The notice shows only when the server value is greater than the saved one. The saved
		// value defaults to "-1", so any online value of 0 or more qualifies the first time.
		// Example: saved 2 and online 3 shows; saved 3 and online 3 does not.
		if(TextUtils.isEmpty(onlinePopupNotifyVal) || Integer.parseInt(localPopupNotifyVal) >= Integer.parseInt(onlinePopupNotifyVal) ){
			//未开启或者本地popupnotify值已经超过了后台的值
			return false;
		}
		if(TextUtils.isEmpty(appAdvs.getPopupNotifyUrl())){
			//图片地址为空
			return false;
		}
		if(TextUtils.isEmpty(popupNotifyExpired)){
			//过期时间为空
			return false;
		}

		// Continues only when UtilDate.compareDates returns -1 for today's date against
		// popupNotifyExpired; any other result ends here.
		if(UtilDate.compareDates(UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN), popupNotifyExpired )!=-1){
			//日期存在，并且已经过期了
			return false;
		}

        //业务条件判断，有弹窗
	    View viewDialog = View.inflate(this,R.layout.important_notice,null);
		final Dialog dialog = new Dialog(this,R.style.MyDialogStyle);
		dialog.setContentView(viewDialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isPopImport = false;
			}
		});
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		RoundImageView iv_import_cotice = viewDialog.findViewById(R.id.iv_import_cotice);
		LinearLayout withdraw_ll = viewDialog.findViewById(R.id.withdraw_ll);
		// The image path from the server is appended to a fixed image host and loaded with
		// Picasso, fitted to the view.
		Picasso.with(this).load("https://image.host.example"+popupNotifyUrl).fit()
				.into(iv_import_cotice);
		withdraw_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					isPopImport = false;
					dialog.dismiss();
					sharedata.edit().putString("popupNotifyVal",onlinePopupNotifyVal).commit();
					handler.obtainMessage(8, appAdvs).sendToTarget();
				}
			}
		});

		// The dialog is shown 3 s later through the image view's message queue, and isPopImport is
		// set at that moment.
		iv_import_cotice.postDelayed(new Runnable() {
			@Override
			public void run() {
				isPopImport = true;
				dialog.show();
			}
		},3000);
		return true;
	}
	
	/**
	 * Shown via what-code 7 from the article reply. Nothing is shown if a lucky-money dialog is
	 * already up or the amount is 0 or less.
	 */
	private void showLuckyMoney(final UnReadBean appAdvs){
		if (isPopLuckyMoney) return;
		if (appAdvs.getLuckyMoney() <= 0) return;
        //业务条件判断，有弹窗
	    final View viewDialog = View.inflate(this,R.layout.luckymoney,null);
		final Dialog mDialog = new Dialog(this,R.style.MyDialogStyle);
		mDialog.setContentView(viewDialog);
		RelativeLayout layout = viewDialog.findViewById(R.id.rl_luckyMoney);
		TextView titleTV = viewDialog.findViewById(R.id.tv_luckyMoney_title);
		TextView moneyTV = viewDialog.findViewById(R.id.tv_luckyMoney_number);
		TextView descTV = viewDialog.findViewById(R.id.tv_luckyMoney_desc);
		TextView btnTV = viewDialog.findViewById(R.id.tv_luckyMoney_url);
		ImageView closeIV = viewDialog.findViewById(R.id.iv_dismiss);
		titleTV.setText(appAdvs.getLuckyMoneyTitle());
		moneyTV.setText(appAdvs.getLuckyMoney() + "元");
		descTV.setText(appAdvs.getLuckMoneyDesc());
		btnTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action button opens luckMoneyUrl in WebViewActivity only when it is
				// non-empty, and dismisses the dialog either way.
				if (!TextUtils.isEmpty(appAdvs.getLuckMoneyUrl())) {
					Intent intent = new Intent();
					intent.putExtra("pageUrl", appAdvs.getLuckMoneyUrl());
					intent.setClass(IndexActivity.this, WebViewActivity.class);
					IndexActivity.this.startActivity(intent);
				}
				if (mDialog != null) {
					isPopLuckyMoney = false;
					mDialog.dismiss();
				}
			}
		});
		
		closeIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing with the X also reports the status to the server; that reply is ignored
				// in onSuccess.
				if (mDialog != null) mDialog.dismiss();
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountType", "doctor");
				param.put("fromAccountNo", accountNo);
				WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.host.example/gateway/updateLuckyMontyStatus.action", param,
						IndexActivity.this);
			}
		});
		
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				isPopLuckyMoney = false;
			}
		});

		// Set before show, so another what-code 7 that arrives while this dialog is open returns
		// early.
		isPopLuckyMoney = true;
		mDialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * 清空消息
	 */
	public void cleanChatListIndex(){
		// Hides the chat badge without touching the saved count or the launcher badge.
		tvUnreadNum.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onDestroy() {
		// Each non-null receiver is unregistered and its field set to null. The IM SDK listener is
		// removed last, with errors only logged.
		if(chatServer!=null){
			stopService(chatServer);
		}
		if (cancelInstallAPPReceiver != null) {
			unregisterReceiver(cancelInstallAPPReceiver);
			cancelInstallAPPReceiver = null;
		}
		if (appUpdateReceiver != null) {
			unregisterReceiver(appUpdateReceiver);
			appUpdateReceiver = null;
		}
		if (newMessageReceiver != null) {
			unregisterReceiver(newMessageReceiver);
			newMessageReceiver = null;
		}

		if (forumReceiver!=null) {
			unregisterReceiver(forumReceiver);
			forumReceiver = null;
		}

		if (forceOfflineBroadcastReceiver !=null) {
			unregisterReceiver(forceOfflineBroadcastReceiver);//下线通知
			forceOfflineBroadcastReceiver = null;
		}
		
		if(disconnectedOfflineBroadcastReceiver != null){
			unregisterReceiver(disconnectedOfflineBroadcastReceiver);
			disconnectedOfflineBroadcastReceiver = null;
		}

		if(vedioCallReceiver != null){
			unregisterReceiver(vedioCallReceiver);
			vedioCallReceiver = null;
		}

		if(vedioEndCallReceiver != null){
			unregisterReceiver(vedioEndCallReceiver);
			vedioEndCallReceiver = null;
		}
		
		if(networkChangeReceiver != null){
			unregisterReceiver(networkChangeReceiver);
			networkChangeReceiver = null;
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		try {
			if(v2TIMSDKListener != null){
				V2TIMManager.getInstance().removeIMSDKListener(v2TIMSDKListener);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * Scans at most 100 running services and returns true on the first whose class name equals
	 * className; an empty list gives false.
	 */
	public static boolean isServiceRunning(Context context, String className) {  
		boolean isRunning = false;  
		ActivityManager activityManager = (ActivityManager)  
				context.getSystemService(Context.ACTIVITY_SERVICE);  
		List<ActivityManager.RunningServiceInfo> serviceList   
		= activityManager.getRunningServices(100);         
		if (!(serviceList.size()>0)) {   
			return false;     
		}       
		for (int i=0; i<serviceList.size(); i++) {  
			if (serviceList.get(i).service.getClassName().equals(className) == true) {       
				isRunning = true;    
				break;      
			}         
		}       
		return isRunning;  
	}

	/**
	 * Sets isConflictDialogShow so onNewIntent does not open a second dialog. The builder is
	 * reused if one exists. Its only button finishes this screen and opens LoginActivity, and the
	 * dialog cannot be cancelled any other way.
	 */
	private void showConflictDialog(){
		isConflictDialogShow = true;

		String st = getResources().getString(R.string.Logoff_notification);
		// Nothing is shown when the activity is already finishing.
		if (!isFinishing()) {
			try {
				if (conflictBuilder == null)
					conflictBuilder = new android.app.AlertDialog.Builder(this);
				conflictBuilder.setTitle(st);
				conflictBuilder.setMessage(R.string.connect_conflict);
				conflictBuilder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								conflictBuilder = null;
								finish();
								startActivity(new Intent(IndexActivity.this, LoginActivity.class));
							}
						});
				conflictBuilder.setCancelable(false);
				conflictBuilder.create().show();
				isConflict = true;
			} catch (Exception e) {
			}

		}

	}

	/**
	 * 发送系统通知
	 * @param count
	 */
	private void sendOfflineNotification(int count) {
		String offlineMsgText = "收到离线消息"+count+"条";
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setContentTitle(offlineMsgText);
		builder.setContentText(offlineMsgText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setAutoCancel(true);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, ChatActivity.class), 0);
		builder.setContentIntent(pendingIntent);

		Notification notification = builder.build();
		notification.defaults = Notification.DEFAULT_ALL;
		manager.notify(0, notification);
		handler.sendEmptyMessageDelayed(3, 1500);
	}

	/*上传通知token等信息到服务器*/
	private void submitDevice(final String deviceToken,final String roleType) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("roleType", roleType);
		param.put("fromAccountType", "doctor");
		param.put("deviceType", "android");
		param.put("fromAccountNo", accountNo);
		param.put("deviceToken", deviceToken);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.host.example/gateway/addDevice.action", param, this);
	}

	/**
	 * Replies to the async requests are told apart by an exact match on the request URL.
	 */
	@Override
	public void onSuccess( String url,  String result) {
		// An ACK saves versionCode, so updateAppInfo stops reporting this build.
		if (TextUtils.equals(url, "https://m.host.example/gateway/updateAppInfo.action")) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				if (jsonObj.has("errorCode")) {
					String errorCode = jsonObj.getString("errorCode");
					if (TextUtils.equals("ACK", errorCode)) {
						sharedata.edit().putString("versionCode", ""+versionCode).commit();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (TextUtils.equals(url, "https://m.host.example/gateway/getChatUnReadNum.action")) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				// Only an ACK with a positive data count posts what-code 13; a zero count leaves
				// the badge as it was. Example: data 5 shows "5" on the chat tab.
				if (jsonObj.has("errorCode") && TextUtils.equals("ACK", jsonObj.getString("errorCode"))) {
					int unReadNum = 0;
					if (jsonObj.has("data")) {
						unReadNum = jsonObj.getInt("data");
						if (unReadNum > 0) {
							Message msg = handler.obtainMessage(13);
							msg.getData().putInt("unReadNum", jsonObj.getInt("data"));
							handler.sendMessage(msg);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (TextUtils.equals(url, "https://m.host.example/download/android/doctor/update.xml")) {
			try {
				Log.i("升级", result);
				versionChecking = false;
				UpdateVersionBean bean = null;
				// Parsed exactly as in afterGetUpgradeInfo: info starts the bean and child tags
				// fill it. An update newer than versionNameCode posts what-code 12 unless the
				// check date already equals today.
				ByteArrayInputStream is = new ByteArrayInputStream(result.getBytes());
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "utf-8");
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
			
						break;
					case XmlPullParser.START_TAG:  
						if (parser.getName().equals("info")) {
							bean = new UpdateVersionBean();
						} else if (parser.getName().equals("version")) {
							eventType = parser.next();
							String v = parser.getText();
							v = v.replace(".", "");
							bean.setVersionStr(parser.getText());
							bean.setVersion(Integer.parseInt(v));
						} else if (parser.getName().equals("url")) {
							eventType = parser.next();
							bean.setUrl(parser.getText());
						} else if (parser.getName().equals("description")) {
							eventType = parser.next();
							bean.setDescription(parser.getText());
						}else if (parser.getName().equals("versionCode")) {
							eventType = parser.next();
							bean.setVersionCode(Integer.parseInt(parser.getText()));
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					}
					eventType = parser.next();
				}
				int currentCode = bean.getVersion();
				if (bean != null) {
					String dateStr = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
					String lastDateStr = sharedata.getString("app_version_check_"+accountNo, "");
					if (lastDateStr.compareTo(dateStr) < 0) {
						if (bean.getVersion() > versionNameCode) {
							handler.obtainMessage(12, bean).sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(TextUtils.equals(url, "https://m.host.example/gateway/getUnReadArticleNum.action")){
			// Gson maps the whole reply onto UnReadBean, and a non-null bean goes to
			// showLuckyMoney through what-code 7.
			UnReadBean appAdvs = new Gson().fromJson(result, UnReadBean.class);
			//Dialog 逻辑
			if (appAdvs != null) {
				handler.obtainMessage(7,appAdvs).sendToTarget();
			}
		}else if(TextUtils.equals(url, "https://m.host.example/gateway/updateLuckyMontyStatus.action")){
		}
	}

	/**
	 * 请求失败
	 */
	@Override
	public void onFailure(String url) {
		// A failed article request empties the stored importantinfo value.
		if (TextUtils.equals(url, "https://m.host.example/gateway/updateAppInfo.action")) {
			Log.e("更新app版本", "失败");
		}else if(TextUtils.equals(url, "https://m.host.example/gateway/getUnReadArticleNum.action")){
			Log.e("刷新重要消息和红包", "失败");
			sharedata.edit().putString("importantinfo","").commit();
		}
	}

	/**
	 * 设置未读消息数
	 */
	public void setMsgUnread(int unReadMsgNum){
		// Shows the count on the chat tab and the launcher badge, or hides both at zero, then
		// saves it under IM_UNREAD_NUM for initUnReadNum. Counts above 100 read "100+": 150 shows
		// "100+", while 100 shows "100".
		try {
			if (unReadMsgNum>0) {
				String unProcessedMsgNum = "" + unReadMsgNum;
				if(unReadMsgNum > 100){
					unProcessedMsgNum = "100+";
				}
				tvUnreadNum.setVisibility(View.VISIBLE);
				tvUnreadNum.setText(unProcessedMsgNum);
				BadgeUtil.setBadgeCount(getApplicationContext(), unReadMsgNum, R.drawable.ic_launcher, null);
			}else {
				tvUnreadNum.setVisibility(View.INVISIBLE);
				BadgeUtil.resetBadgeCount(getApplicationContext(),R.drawable.ic_launcher, null);
			}
			SharedPreferences.Editor sharedatEditor = sharedata.edit();
			sharedatEditor.putInt("IM_UNREAD_NUM", unReadMsgNum);
			sharedatEditor.commit();
			
			// Asks MyApplication to refresh its badge state after the count is saved.
			MyApplication.getInstance().refreshBadageNum(false);//保证状态刷新性
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the userSig refresh on a thread. Its reply continues in what-code 9 (relogin) or 10
	 * (logout).
	 */
	private void loginByRefreshUserSig(){
		new loadUserSigThread().start();
	}

	/**
	 * 被顶下线提示
	 */
	private void showForceLogoutDialog(){
		// Re-login retries the IM login with the stored signature; exit goes through gotoLogin and
		// clears the session.
		dialog = new DialogSelect(context, "您的账号已在其他手机登录。", "下线通知", "重新登陆", "退出", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						dialog.dismiss();
						gotoLogin();
						break;
					case R.id.rl_confirm:
						dialog.dismiss();
						initTimChat();
						break;
				}
			}
		});
		dialog.show();
	}

	/**
	 * Posts appErrorContent to the error-log endpoint; the reply is not used.
	 */
	private class addSystemErrorThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountType", "doctor");
				param.put("fromAccountNo", accountNo);
				param.put("content",appErrorContent);
				String results = WebRequestUtils.getInstance(context).synPost("https://m.host.example/gateway/addAppSystemErrorLog.action", param);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * doInBackground runs the blocking patient request. onPostExecute runs on the main thread and
	 * starts the database sync.
	 */
	class SyncPatientsTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... arg0) {
			loadDoctorPatients();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			syncLocalPatients();
			super.onPostExecute(result);
		}
		
	}

	//网络变化接收器
	public class NetworkChangeReceiver extends BroadcastReceiver {
		
		/**
		 * Uses the activity's ConnectivityManager. No network, or an unavailable one, sets
		 * networkAvail to 0 and shows a toast. The next available network sets it back to 1 and
		 * posts 11 to reconnect IM.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
			NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();  
			if (networkInfo != null && networkInfo.isAvailable()) {  
				if(networkAvail==0){
					networkAvail = 1;
					handler.sendEmptyMessage(11);//重连
				}
			}else{
				networkAvail = 0;
				Toast.makeText(context, "网络连接异常", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 接受IM被动断网广播
	 */
	public class IMReloginBroadcastReceiver extends BroadcastReceiver{
		private final String TAG = IMReloginBroadcastReceiver.class.getSimpleName();
		private Context context;
		
		/**
		 * Any matching broadcast posts what-code 11, which calls initTimChat to log in again.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			this.context = context;
			handler.sendEmptyMessage(11);
		}
	}
	
	/**
	 * 获取网络升级信息
	 */
	private class getUploadInfoThread extends Thread{
		@Override
		public void run() {
			try {
				String results = WebRequestUtils.getInstance(getApplicationContext()).synGet("https://m.host.example/download/android/doctor/update.xml");
				Message msg = handler.obtainMessage(116);
				msg.getData().putString("resultJsonStr", results);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	
	/**
	 * 上报android设备信息
	 */
	private class AddDeviceThread extends Thread{
		/**
		 * Sends device info, brand and manufacturer with an empty device token; a non-null reply
		 * clears the stored devicetoken. Errors reading the brand are ignored, so the request is
		 * still sent.
		 */
		@Override
		public void run() {
			String deviceInfo = SystemUtils.getCurrentDeviceInfo();
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("roleType", "xingge");
				param.put("fromAccountType", "doctor");
				param.put("deviceType", "android");
				param.put("fromAccountNo", accountNo);
				param.put("deviceToken", "");
				param.put("deviceInfo", deviceInfo);
				try {
					param.put("deviceBrand", android.os.Build.BRAND);
					param.put("deviceManu", android.os.Build.MANUFACTURER);
				}catch (Exception e){

				}
				String results = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.host.example/gateway/addDevice.action", param);
				if (results != null) {
					sharedata.edit().putString("devicetoken", "").commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	//加载所有的合作协助士信息
	private class GetDoctorTeamThread extends Thread{
		/**
		 * For each doctor in the reply, any stored row with the same accountNo is deleted before
		 * the new one is saved, so each team doctor is kept once.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountNo", accountNo);
				String results = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.host.example/gateway/getDoctorTeamInfo.action", param);
				if (results != null) {
					JSONObject jsonObj = new JSONObject(results);
					if (jsonObj.has("doctors")) {
						JSONArray doctors = jsonObj.getJSONArray("doctors");
						for (int i = 0; i < doctors.length(); i++) {
							JSONObject doctorObj = doctors.getJSONObject(i);
							Doctor hezuo_doctor = new Gson().fromJson(doctorObj.toString(), Doctor.class);
							if (hezuo_doctor != null) {
								Doctor prev_doctor = DBUtil.getDoctor(finalDb,hezuo_doctor.getAccountNo());
								if (prev_doctor != null) {
									finalDb.delete(prev_doctor);
								}
								finalDb.save(hezuo_doctor);//立即处理一次
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	
	//检测账号状态
	private class CheckAccountStatusThread extends Thread{
		/**
		 * A result of unavail posts 9999, which logs the user out; any other result or a failed
		 * request changes nothing.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountNo", accountNo);
				String results = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.host.example/gateway/checkAccountStatus.action", param);
				if (results != null) {
					JSONObject jsonObj = new JSONObject(results);
					if (jsonObj.has("result") ) {
						String result = jsonObj.getString("result");
						if(result.equals("unavail")){
							handler.sendEmptyMessage(9999);//登出
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/*刷新userSig*/
	private class loadUserSigThread extends Thread{
		/**
		 * Sends the current signature to get a fresh one. On ACK the new userSig and expireTime go
		 * into the fields and what-code 9 calls relogin. Any other reply resets reloginStatus and
		 * what-code 10 logs out, while an exception only resets reloginStatus.
		 */
		@Override
		public void run() {
			Map<String, String> param = new HashMap<String, String>();
			param.put("fromAccountNo", accountNo);
			param.put("fromAccountType", "doctor");
			param.put("userSig", userSig);
			try {
				String results = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.host.example/gateway/refreshUserSig.action", param);
				Log.i("请求返回", "refreshUserSig length=" + results.length());
				//获取userSig结果  用Gson
				com.cyvonor.model.Result result = new Gson().fromJson(results, com.cyvonor.model.Result.class);
				if (result != null && result.getErrorCode() != null && result.getErrorCode().equals("ACK")) {
					userSig = result.getUserSig();
					expireTime = result.getExpireTime();
					handler.sendEmptyMessage(9);
				}else {
					reloginStatus = 0;
					handler.sendEmptyMessage(10);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				reloginStatus = 0;
			}
			super.run();
		}
	}
	
	/*加载问诊价格及提示*/
	
	private class getConsultSettingThread extends Thread {
		/**
		 * On ACK, the services and tips strings are cached per account when present. onCreate
		 * skips this thread once the price string exists.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("doctorAccountNo", accountNo);
				String results = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.host.example/gateway/getDoctorConsultSetting.action", param);
				JSONObject jsonObj = new JSONObject(results);
				String errorCode = jsonObj.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					SharedPreferences.Editor sharedatEditor = sharedata.edit();
					if (jsonObj.has("services")) {
						sharedatEditor.putString("consultPricePre_"+accountNo, jsonObj.getString("services"));
					}
					if (jsonObj.has("tips")) {
						sharedatEditor.putString("consultTipsPre_"+accountNo, jsonObj.getString("tips"));
					}
					sharedatEditor.commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/*加载视频通话信息*/
	private class loadChatInfo extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountType", "doctor");
				param.put("fromAccountNo", accountNo);
				param.put("toAccountType", "doctor");
				param.put("toAccountNo", callingDoctorAccountNo);
				param.put("optType", "callee");
				param.put("opt", "shengwang");
				param.put("orderNo", callingOrderNo != null ? callingOrderNo : "");
				param.put("detailId", callingDetailId != null ? callingDetailId : "");
				param.put("vedioModel", vedioModel != null ? vedioModel : "");
				String results = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.host.example/gateway/getDoctorVedioWorkTimeChatInfo.action", param);
				Log.i("请求返回", "chatInfo length=" + results.length());
				if (results != null) {
					Message msg = handler.obtainMessage(110);
					msg.getData().putString("resultJsonStr", results);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Blocking; returns at once when no network is available. A pageSize of 3000 asks for the
	 * whole list in one page.
	 */
	private void loadDoctorPatients(){
		if(!NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
			return;
		}
		try{
			Map<String, String> param = new HashMap<String, String>();
			param.put("doctorAccountNo", accountNo);
			param.put("pageSize","3000");//不分页了
			// A forced sync sends no latestQueryDate, so the server is asked for every patient
			// rather than the changes since the last sync.
			if(force_update_patient){
				latestQueryDate = null;
			}
			if (latestQueryDate != null) {
				param.put("latestQueryDate", latestQueryDate);
				Log.i("患者列表上次更新事件", latestQueryDate);
			}
			String content = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.host.example/gateway/getDoctorPatients.action", param);
			// A blank reply leaves the sync date and force flag unchanged, so the next launch
			// repeats the same request.
			if (UtilString.isBlank(content)) return;
			Gson gson = new Gson();
			PatientList resultBean = gson.fromJson(content, PatientList.class);
			if (resultBean != null && resultBean.getErrorCode() != null && resultBean.getErrorCode().equals("ACK")) {
				newPatients = resultBean.getPatients();
				deletedPatients = resultBean.getDeletedPatients();
			}
			// Any non-blank reply, ACK or not, records now as the last sync time and clears the
			// force flag.
			String dateToStr = UtilDate.formatDateToString(new Date(), UtilDate.SOMEDATEANDTIME_EN);
			SharedPreferences.Editor sharedatEditor = sharedata.edit();	
			sharedatEditor.putString("lastdatetoupdatepatientlist", dateToStr);
			sharedatEditor.putBoolean("force_update_patient_version_2", false);
			sharedatEditor.commit();
	
		}catch(Exception e){
			e.printStackTrace();
		}
	}
    
	/**
	 * 收到推送message
	 *
	 */
	public class MsgReceiver extends BroadcastReceiver {
		/**
		 * For a report-type push JSON with patientAccountNo, rebroadcasts that account as
		 * action.updatePatient; other messages are only logged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String extMsg = intent.getStringExtra("extMsg");
			try {
				if (!UtilString.isBlank(extMsg)) {
					JSONObject resultJSON;
					resultJSON = new JSONObject(extMsg);
					String extMsgFirst = "";
					if (!resultJSON.isNull("messageType")) {
						extMsgFirst = resultJSON.getString("messageType");
					}
					if(extMsgFirst!=null && extMsgFirst.equals("report")){
						if (resultJSON.has("patientAccountNo")) {
							String patientAccountNo = resultJSON.getString("patientAccountNo");
							Intent intent2=new Intent();
							intent2.putExtra("patient", patientAccountNo);
							intent2.setAction("action.updatePatient");
							IndexActivity.this.sendBroadcast(intent2);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.i(TAG,"收到信鸽广播");
		}
	}

	/**
	 * 应用接受appUpdate升级广播
	 */
	private class AppUpdateReceiver extends BroadcastReceiver {
		/**
		 * Passes the downloaded APK path to showResultDialog through what-code 6.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("app更新广播", "接受到广播");
			final String apkFilePath = intent.getStringExtra("apkFilePath");
			handler.obtainMessage(6, apkFilePath).sendToTarget();
		}
	}
	
	/**
	 * 应用取消安装广播
	 */
	private class CancelInstallAPPReceiver extends BroadcastReceiver {
		/**
		 * Closes the install dialog through what-code 117.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			handler.sendEmptyMessage(117);
		}
	}

	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUnread();
		}
	}
	
	public class VedioCallReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("vecioCall", "通话邀请");
			// With the app in the foreground and the screen on, SystemUtils.setTopApp is called
			// and the accept screen opens after 1 s. Otherwise the ring sound plays and the invite
			// is cached in MyApplication for onResume.
			if(MyApplication.getInstance().isForeground() && SystemUtils.isScreenOn(context)){//如果在前台，不播放提示音
				SystemUtils.setTopApp(context);
				callingExtJson = intent.getStringExtra("extJson");
				try {//处理接打电话
					startToCallActivity();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				callingExtJson = intent.getStringExtra("extJson");
				MediaSoundUtil mediaSoundUtil = MediaSoundUtil.getInstance(context);
				mediaSoundUtil.playRingSound();
				MyApplication.getInstance().setCallInfo(callingExtJson);
			}
			
		}
	}
	
	/**
	 * Stops the ring sound when a call ends; errors are ignored.
	 */
	public class VedioEndCallReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				MediaSoundUtil mediaSoundUtil = MediaSoundUtil.getInstance(context);
				mediaSoundUtil.stopPlay();
			} catch (Exception e) {
				
			}
		}
	}

	@Override
	public void onLoading(long total, long current) {

	}

	private void updateUnReadNum(String jsonStr) {
	}


	/**
	 * Static, with a weak reference, so queued messages do not keep a destroyed activity alive;
	 * messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {

		WeakReference<IndexActivity> mActivity;

		MyHandler(IndexActivity activity) {
			mActivity = new WeakReference<IndexActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final IndexActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Each what-code maps to one activity method, so worker threads and receivers reach
			// the UI only through here; codes 4 and 5 only log.
			switch (msg.what) {
				case 3:
					activity.managerCancel();//取消离线通知
					break;
				case 4:
					Log.i("启动消息监听", "成功");
					break;
				case 5:
					Log.i("启动消息监听", "失败");
					break;
				case 6:
					activity.showResultDialog((String)msg.obj);
					break;
				case 7:
					activity.showLuckyMoney((UnReadBean) msg.obj);
					break;
				case 9:
					activity.relogin();//userSig刷新成功
					break;
				case 10:
					activity.gotoLogin();
					break;
				case 11:
					activity.initTimChat();//网络恢复后重连
					break;
				case 12:
					activity.updateVersion((UpdateVersionBean) msg.obj);
					break;
				case 13:
					activity.setMsgUnread(msg.getData().getInt("unReadNum"));
					break;
				case 14:
					activity.checkNotificationEnable();
					break;
				case 110:
					activity.afterLoadChatInfoSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 112:
					activity.startDownload();
					break;
				case 113:
					activity.gotoGrantInstallPermission();
					break;
				case 114:
					activity.afterCheckCallInSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 115:
					activity.checkVersion();//检测版本
					break;
				case 116:
					activity.afterGetUpgradeInfo(msg.getData().getString("resultJsonStr"));
					break;
				case 117:
					activity.closeInstallDialog();
					break;
				case 119:
					activity.gotoGrantFileManagePermission();
					break;
				case 209:
					activity.initUnReadNum();
					break;
				case 212:
					activity.notifyAssChatRefresh();
					break;
				case 2115:
					//查询是否有视频通话
					activity.gotoCheckCallIn();
					break;
				case 2116:
					activity.gotoAcceptCall(msg.getData().getString("extJson"));
					break;
				case 9000:
					activity.loginToTim();
					break;
				case 9998:
					activity.reInitSDK();
					break;
				case 9999:
					activity.gotoLogin();//退出程序
					break;
			}
		}
	}

	/**
	 * A non-default font scale triggers getResources, which resets it to the default.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.fontScale != 1)//非默认值
			getResources();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Forces fontScale back to 1 on every lookup, ignoring the system font size. It then scales
	 * resources through AdaptScreenUtils so the screen width equals 360 design units.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		if (res.getConfiguration().fontScale != 1) {//非默认值
			Configuration newConfig = new Configuration();
			newConfig.setToDefaults();//设置默认
			res.updateConfiguration(newConfig, res.getDisplayMetrics());
		}

		return AdaptScreenUtils.adaptWidth(res, 360);
	}

	private void closeInstallDialog(){
		if (installDialog != null) {
			installDialog.dismiss();
		}
	}

	/**
	 * 加载群组信息并保存到本地
	 */
	private void loadGroupThread(final String groupNo, final String doctorAccountNo){
		new Thread(){
			@Override
			public void run() {
				try {
					Map<String, String> param = new HashMap<String, String>();
					param.put("fromAccountNo", doctorAccountNo);
					param.put("groupNo", groupNo);
					String results = WebRequestUtils.getInstance(MyApplication.getContext()).synPost("https://m.host.example/gateway/getChatGroupSimple.action", param);
					JSONObject jsonObj = new JSONObject(results);
					if ("ACK".equals(jsonObj.getString("errorCode"))) {
						ChatGroup group = new Gson().fromJson(jsonObj.getJSONObject("data").toString(), ChatGroup.class);
						if (group != null) {
							try {
								finalDb.deleteByWhere(Doctor.class, "accountNo='"+group.getAccountNo()+"'");
								finalDb.save(group);
							} catch (Exception e) {
								e.printStackTrace();
							}
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();
			}
		}.start();
	}

	/**
	 * Blank JSON is ignored. An endTime at or before now skips the accept screen. If endTime is
	 * missing or cannot be parsed, the exception is swallowed and the screen still opens.
	 */
	private void gotoAcceptCall(String extJson){
		Log.i("vecioCall","gotoAcceptCall");
		if(UtilString.isBlank(extJson)){
			return ;
		}
		String endTimeStr = "";
		try {//过期不弹出
			JSONObject jsonObject = new JSONObject(extJson);
			if(jsonObject.has("endTime")){
				endTimeStr = jsonObject.getString("endTime");
			}
			Date endTime = UtilDate.stringToDate(endTimeStr,UtilDate.SOMEDATEANDTIME_EN);
			Date nowDate = new Date();
			if(UtilDate.compareDates(endTime,nowDate)<=0){
				return ;
			}
		} catch (Exception e) {
			
		}
		
		Intent intent = new Intent(this, VedioCallAcceptActivity.class);
		intent.putExtra("extJson", extJson);
		this.startActivity(intent);
	}

	//跳转登录
	private void gotoLogin(){
		// Logout: clears in-memory IM state, deletes this doctor's stored patients, and blanks the
		// login name and IM signature. It then restarts at SplashActivity in a fresh task and
		// finishes this screen.
		UserInfo.getInstance().setId(null);
		MessageEvent.getInstance().clear();
		RefreshEvent.getInstance().clear();
		FriendshipInfo.getInstance().clear();
		finalDb.deleteByWhere(Patient.class, "doctorAccountNo='"+accountNo+"'");
		SharedPreferences.Editor sharedatEditor = sharedata.edit();
		sharedatEditor.putString("loginname", "");
		sharedatEditor.putString("IMUserSig_"+accountNo, "");
		sharedatEditor.putString("IMUserSigExpireTime_"+accountNo, "");
		sharedatEditor.putBoolean("emchatfirstuse"+accountNo, true);
		sharedatEditor.commit();
		Intent intent = new Intent(this, SplashActivity.class);
		// CLEAR_TASK together with NEW_TASK removes every activity of the task, so back cannot
		// return to this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(android.app.Activity.ACTIVITY_SERVICE);
		activityManager.killBackgroundProcesses(getPackageName());
	}


	/**
	 * Removes all of this app's notifications, including those posted through MiPushClient.
	 */
	private void clearNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		MiPushClient.clearNotification(getApplicationContext());
	}

	/**
	 * 启动应用的设置
	 */
	private void gotoSet() {
		// Opens the notification settings for this app. O and later pass EXTRA_APP_PACKAGE,
		// Lollipop to N pass app_package and app_uid, and older versions open the app details
		// page. If starting fails, the app details page is tried instead. The result returns under
		// REQUEST_CODE_NOTIFICATION.
		try {
			Intent intent = new Intent();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// android 8.0引导
				intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// android 5.0-7.0
				intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				intent.putExtra("app_package", getPackageName());
				intent.putExtra("app_uid", getApplicationInfo().uid);
			} else {
				// 其他
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.setData(Uri.fromParts("package", getPackageName(), null));
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivityForResult(intent, REQUEST_CODE_NOTIFICATION);
		}catch (Exception e){
			try {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivityForResult(intent, REQUEST_CODE_NOTIFICATION);
			}catch (Exception e1){

			}
		}

	}

	public void showToast(String a,String b){
		Toast.makeText(context, a+"=="+b, Toast.LENGTH_SHORT);
	}

	/**
	 * 同步本地数据数据
	 */
	private void syncLocalPatients(){
		// Runs on its own thread after the patient request. Deleted patients are removed by
		// accountNo first, then new ones are saved. A new patient whose local row belongs to the
		// same doctor is left as is; otherwise any local row is deleted and the patient is saved
		// under this account.
		try{

				new Thread(){
					public void run() {
						if(deletedPatients!=null && deletedPatients.size()>0){
							for(Patient p:deletedPatients){
								Log.i("被动删除患者1", String.valueOf(p.getFullName()));
								try {
									finalDb.deleteByWhere(Patient.class, "accountNo='"+p.getAccountNo()+"'");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						
						if(newPatients!=null && newPatients.size()>0){
							for(Patient p:newPatients){
								Log.i("新增的患者", String.valueOf(p.getFullName()));
								try {
									
									Patient localPatient = DBUtil.getPatient(finalDb, p.getAccountNo());
									if(localPatient!=null &&
											localPatient.getDoctorAccountNo().equals(p.getDoctorAccountNo())){
										//一样什么也不做
									}else{
										if(localPatient!=null){//如果同住单个账户下能获取到那直接删除
											finalDb.deleteByWhere(Patient.class, "accountNo='"+localPatient.getAccountNo()+"'");
										}
										p.setDoctorAccountNo(accountNo);
										finalDb.save(p);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}.start();
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 检测到有通话呼入
	 * @param result
	 */
	private void afterCheckCallInSuccess(String result) {
		// Opens the accept screen for a pending call found by the server. A voice order takes
		// priority over a video order, and either opens only when its closeBy value is blank. The
		// video model defaults to -1 when absent.
		try {

			if(TextUtils.isEmpty(result)){
				return ;
			}
			JSONObject obj = new JSONObject(result);
			String errorCode = obj.getString("errorCode");
			String errorMsg = obj.getString("errorMsg");
			if(Util.isEmpty(errorCode) || !errorCode.equals("ACK")){
				return;
			}
			if(obj.has("voiceOrderNo")){//音频通话处理
				String voiceOrderNo = obj.getString("voiceOrderNo");
				String doctorAccountNo = obj.getString("doctorAccountNo");
				String voiceCloseBy = obj.getString("voiceCloseBy");
				if(UtilString.isBlank(voiceCloseBy)){
					Intent intent = new Intent(this, VedioCallAcceptActivity.class);
					intent.putExtra("orderNo", voiceOrderNo);
					intent.putExtra("doctorAccountNo", doctorAccountNo);
					intent.putExtra("vedioModel", 0);
					startActivity(intent);	
				}
			}else if(obj.has("vedioDetailId")){
				String vedioDetailId = obj.getString("vedioDetailId");
				String vedioOrderNo = obj.getString("vedioOrderNo");
				String vedioDoctorAccountNo = obj.getString("vedioDoctorAccountNo");
				String vedioCloseBy = obj.getString("vedioCloseBy");
				Integer vedioModelValue = -1;
				if(obj.has("vedioModel")){
					vedioModelValue = obj.getInt("vedioModel");
				}
				if(UtilString.isBlank(vedioCloseBy)){
					Intent intent = new Intent(this, VedioCallAcceptActivity.class);
					intent.putExtra("orderNo", vedioOrderNo);
					intent.putExtra("detailId", vedioDetailId == null ? "":vedioDetailId);
					intent.putExtra("doctorAccountNo", vedioDoctorAccountNo);
					intent.putExtra("vedioModel", vedioModelValue == null ? -1:vedioModelValue);
					startActivity(intent);
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * 开始通话界面
	 */
	private void startToCallActivity(){
		// The accept screen opens through what-code 2116 after 1 s, carrying the invite JSON as it
		// is at this moment.
		Message msg = handler.obtainMessage(2116);
		msg.getData().putString("extJson", callingExtJson);
		handler.sendMessageDelayed(msg, 1000);
	}


	/**
	 * 加载通话信息后进入通话界面
	 *@param result
	 */
	private void afterLoadChatInfoSuccess(String result) {
		// Opens the accept screen from the chat info reply only when callingTime is set and, as
		// UtilDate.secondMinus computes it, less than 60 seconds from now. orderType is voiceComm
		// when callBusinessType contains voice, and vedioWorkTime otherwise.
		try {
			
			if(TextUtils.isEmpty(result)){
				return ;
			}
			JSONObject obj = new JSONObject(result);
			String errorCode = obj.getString("errorCode");
			String errorMsg = obj.getString("errorMsg");
			if(Util.isEmpty(errorCode) || !errorCode.equals("ACK")){
				return;
			}
			Long chatId = obj.getLong("chatId");
			String startTime = obj.getString("startTime");
			String endTime = obj.getString("endTime");
			String userSign = obj.getString("userSign");
			Integer doctorJoined = obj.getInt("doctorJoined");
			Integer patientJoined = obj.getInt("patientJoined");
			String closeBy = obj.getString("closeBy");
			String callingTime = obj.getString("callingTime");
			String toUserName = obj.getString("toUserName");
			String toUserPic = obj.getString("toUserPic");
			String toAccountNo = obj.getString("toAccountNo");
			Integer vedioModelValue = obj.getInt("vedioModel");
			if(UtilString.isBlank(callingTime)){
				return ;
			}
			Date time = UtilDate.stringToDate(callingTime, UtilDate.SOMEDATEANDTIME_EN);
			Date current = new Date();
			long secondMin = UtilDate.secondMinus(time, current);
			if(secondMin >= 60){
				return;
			}
			String orderType = "";
			if(callBusinessType.indexOf("voice")>=0){
				orderType = "voiceComm";
				if(vedioModelValue==null){
					vedioModelValue = 0;
				}
			}else{
				orderType = "vedioWorkTime";
				if(vedioModelValue==null){
					vedioModelValue = 1;
				}
			}
			
			Intent intent = new Intent(this, VedioCallAcceptActivity.class);
			intent.putExtra("extJson", callingExtJson);
			intent.putExtra("patientAccountNo", toAccountNo);
			intent.putExtra("orderNo", callingOrderNo);
			intent.putExtra("detailId", callingDetailId);
			intent.putExtra("orderType", orderType);
			intent.putExtra("roomId", chatId.intValue());
			intent.putExtra("startTime", startTime);
			intent.putExtra("endTime", endTime);
			intent.putExtra("userSign", userSign);
			intent.putExtra("doctorJoined", doctorJoined==null?0:doctorJoined.intValue());
			intent.putExtra("patientJoined", patientJoined==null?0:patientJoined.intValue());
			intent.putExtra("toUserName", toUserName);
			intent.putExtra("toUserPic", toUserPic);
			intent.putExtra("vedioModel", vedioModelValue);

			startActivity(intent);
			
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	public void updateUnread(){
	}

	private void createNotificationChannel() {
		// AGConnect is initialised once, when no instance exists yet, before the channels are
		// created.
		if (AGConnectInstance.getInstance() == null) {
			AGConnectInstance.initialize(getApplicationContext());
		}
			createNotificationChannel(IndexActivity.this);
	}

	/**
	 * 创建聊天、服务及版本更新通知通道
	 * @param cxt
	 */
	public void createNotificationChannel(Context cxt) {
		// Channels are created only on Android O and later. Devices for which SystemUtils.isXiaoMi
		// is true get different ids for the chat and service channels. The upgrade channel has
		// minimum importance and no sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = cxt.getSystemService(NotificationManager.class);

			String chatChannelId = "chat_msg";
			String serviceChannelId = "service_msg";

			if(SystemUtils.isXiaoMi()){
				chatChannelId = "151182";
				serviceChannelId = "151177";
			}

			CharSequence nameChat = cxt.getString(R.string.channel_name_chat);
			String descriptionChat = cxt.getString(R.string.channel_description_chat);
			NotificationChannel channelChat = new NotificationChannel(chatChannelId, nameChat, NotificationManager.IMPORTANCE_HIGH);
			channelChat.setDescription(descriptionChat);
			notificationManager.createNotificationChannel(channelChat);

			CharSequence name = cxt.getString(R.string.channel_name);
			String description = cxt.getString(R.string.channel_description);
			NotificationChannel channelService = new NotificationChannel(serviceChannelId, name, NotificationManager.IMPORTANCE_HIGH);
			channelService.setDescription(description);
			notificationManager.createNotificationChannel(channelService);

			//静音的版本更新通道
			CharSequence nameUpgrade = cxt.getString(R.string.channel_name_upgrade);
			String descriptionUpgrade = cxt.getString(R.string.channel_description_upgrade);
			NotificationChannel channelUpgrade = new NotificationChannel("upgrade_process_msg", nameUpgrade, NotificationManager.IMPORTANCE_MIN);
			channelUpgrade.setDescription(descriptionUpgrade);
			channelUpgrade.setSound(null,null);
			notificationManager.createNotificationChannel(channelUpgrade);
		}
	}

	//未读通知腾讯服务器
	private void notifyIMSDKDoInBackground(){
		//进入后台后将应用标记为未读消息数量
		V2TIMManager.getOfflinePushManager().doBackground(unreadTotalCount, new V2TIMCallback() {
			@Override
			public void onSuccess() {
				Log.i(TAG, "doBackground success");
			}

			@Override
			public void onError(int code, String desc) {
				Log.e(TAG, "doBackground err = " + code + ", desc = " + desc);
			}
		});
		//App回到应用后调用这个
		V2TIMManager.getOfflinePushManager().doForeground(new V2TIMCallback() {
			@Override
			public void onSuccess() {
				Log.i(TAG, "doForeground success");
			}

			@Override
			public void onError(int code, String desc) {
				Log.e(TAG, "doForeground err = " + code + ", desc = " + desc);
			}
		});
	}


	/**
	 * Delegates to PermissionUtils, which reports grants to mPermissionGrant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionUtils.getInstance().requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
	}
	//权限请求记录
	private void permissionRequestFlag(String requestFlag){
		sharedata.edit().putString("index_permission_request_flag_",requestFlag).commit();
	}


	private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
		@Override
		public void onPermissionGranted(int requestCode) {
			switch (requestCode) {
				case 0:
					Toast.makeText(context, "【录音】权限授权成功", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(context, "【相机】权限授权成功", Toast.LENGTH_SHORT).show();
					break;
				case 9:
					Toast.makeText(context, "【通讯录】权限授权成功", Toast.LENGTH_SHORT).show();
					break;
				// Code 100 is the storage request from updateVersion. Granting it shows the
				// download dialog (112) and refreshes assistant chat (212).
				case 100:
					Toast.makeText(context, "访问权限授权成功", Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(112);
					handler.sendEmptyMessage(212);
					break;
			}
		}
	};

	/**
	 * On connection success it rebroadcasts action.im.connected.success. Being kicked offline logs
	 * out through gotoLogin, and an expired signature starts the userSig refresh. Other events
	 * only log. The activity is also registered as a RefreshEvent observer.
	 */
	private void initSdkListener(){
		v2TIMSDKListener = new V2TIMSDKListener() {
			@Override
			public void onConnecting() {
				super.onConnecting();
			}

			@Override
			public void onConnectSuccess() {
				Log.i("init sdk", "success");
				Intent intentME = new Intent("action.im.connected.success");
				sendBroadcast(intentME);
				super.onConnectSuccess();
			}

			@Override
			public void onConnectFailed(int i, String s) {
				Log.i("init sdk", "failed");
				super.onConnectFailed(i, s);
			}

			@Override
			public void onKickedOffline() {
				Log.i("init sdk", "onKickedOffline");
				gotoLogin();
				super.onKickedOffline();
			}

			@Override
			public void onUserSigExpired() {
				Log.i("imsdk login===", "user sig expired");
				loginByRefreshUserSig();
				super.onUserSigExpired();
			}

			@Override
			public void onSelfInfoUpdated(V2TIMUserFullInfo v2TIMUserFullInfo) {
				Log.i("init sdk", "self info");
				super.onSelfInfoUpdated(v2TIMUserFullInfo);
			}

			@Override
			public void onUserStatusChanged(List<V2TIMUserStatus> list) {
				Log.i("init sdk", "userstatusList");
				super.onUserStatusChanged(list);
			}
		};
		V2TIMManager.getInstance().addIMSDKListener(v2TIMSDKListener);
		RefreshEvent.getInstance().addObserver(this);
	}

	/**
	 * Ignores events whose data is not a NotifyObserverObject.
	 */
	@Override
	public void update(Observable observable, Object data) {
		//收到一个event后的处理
		if (observable instanceof RefreshEvent) {
			if (!(data instanceof NotifyObserverObject)) {
				return;
			}
			((NotifyObserverObject) data).getOpt();
			((NotifyObserverObject) data).getObj();
			((NotifyObserverObject) data).getObjName();
		}
	}

}
