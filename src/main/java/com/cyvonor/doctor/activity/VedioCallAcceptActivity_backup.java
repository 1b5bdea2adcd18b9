/*
 * Shows an incoming doctor-to-doctor audio or video call, rings until the user accepts or rejects
 * it, and then runs the call through the TRTC SDK. onCreate reads the order, detail and caller
 * account from the launching intent and shows the caller from the local FinalDb cache, or fetches
 * the caller on a worker thread. Accepting starts loadChatInfo, whose reply comes back as
 * MyHandler message 1 and leads to gotoEnterRoom, initTRTCSDK and enterRoom. When
 * TRTCCloudListenerImpl reports a successful entry, startChat starts the timer and the server-side
 * start request. exitRoom, reached from the end button, SDK errors or a remote user leaving, sends
 * the end request and finishes the screen. The worker threads never touch views: they post
 * numbered messages to MyHandler, which runs on the main thread and holds the activity only
 * weakly.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.config.Config;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.doctor.service.FloatVideoWindowService;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Result;
import com.cyvonor.util.FloatingWindowHelper;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.MediaSoundUtil;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.util.permission.FloatPermissionManager;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.tencent.liteav.renderer.TXCGLSurfaceView;
import com.tencent.liteav.widget.videolayout.FloatVedioConstants;
import com.tencent.liteav.widget.videolayout.TRTCVideoLayoutManager;
import com.tencent.mid.util.Util;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the layout listener so taps on a video tile come back through the onClickItem*
 * methods, and SensorEventListener for the proximity sensor that onResume registers.
 */
public class VedioCallAcceptActivity_backup extends BaseActivity implements TRTCVideoLayoutManager.IVideoLayoutListener,SensorEventListener{
	private static final String TAG = "VedioCallAcceptActivity";

	/**
	 * Intent extra keys; initCustomCapture reads KEY_VIDEO_FILE_PATH.
	 */
	public static final String KEY_ROLE = "role";
	public static final String KEY_APP_SCENE = "app_scene";
	public static final String KEY_CUSTOM_CAPTURE = "custom_capture";
	public static final String KEY_ROOM_ID = "room_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_USER_SIG = "user_sig";
	public static final String KEY_SDK_APP_ID = "sdk_app_id";
	public static final String KEY_VIDEO_FILE_PATH = "file_path";

	/**
	 * The single SDK instance obtained in initTRTCSDK. It stays null until an accepted call
	 * reaches gotoEnterRoom, which is why onDestroy checks it before teardown.
	 */
	private TRTCCloud mTRTCCloud;
	private TRTCCloudListener mTRTCListener;
	private TRTCVideoLayoutManager mTRTCVideoLayout;       // 自定义视图控件：用于布局多个视频画面
	/**
	 * Built in gotoEnterRoom. Its userId is the local account, and it is reused as the key of the
	 * local preview tile and as the full-canvas user in the cloud mix.
	 */
	private TRTCCloudDef.TRTCParams mTRTCParams;
	/**
	 * Holds no duplicate (userId, streamType) pairs, because both availability callbacks call
	 * isContainVideoStream before adding. Its order decides each remote tile's slot in
	 * updateCloudMixtureParams.
	 */
	private ArrayList<TRTCVideoStream> mTRTCVideoStreams;  // 会中上麦用户的视频流
	
	private DialogMsgOpt forceDialog;
	private DialogSelect existDialog;	
	private DialogSelect logoutDialog;

	/**
	 * Set in enterRoom from the role and the call mode; changeToVoiceModel clears the video flag.
	 */
	private boolean mIsEnableAudio;
	private boolean mIsEnableVideo;
	private ImageView mIvEnableAudio;
	private ImageView mIvEnableVideo;
	private boolean mIsCustomCaptureAndRender;    //是否使用自定义的视频采集和渲染逻辑
	private boolean mIsConnectingOtherRoom;       // 标记正在连麦其他房间中
	private String mConnectingRoomId;             // 连麦其他房间中的用户所在房间Id
	private String mConnectingUserId;             // 正在连麦其他房间中的用户Id
	private int mAppScene;                        // 应用场景（视频通话、在线直播、语音通话、语音聊天室）
	private int mBeautyLevel   = 5;               // 美颜级别
	private int mWhiteningLevel= 3;               // 美白级别
	private int mRuddyLevel    = 2;           	  // 红润级别
	private int mBeautyStyle   = 0;               // 美颜风格
	private int mLogLevel      = 0;               // 日志级别
	
	private Context context;
	
	/**
	 * Private "data" preferences; their "loginname" entry supplies accountNo.
	 */
	private SharedPreferences sharedata; 
	
	private FinalDb finalDb;
	
	/**
	 * Local user id: it goes into the room parameters, into the layout as the user's own id, and
	 * into every server request as fromAccountNo.
	 */
	private String accountNo;
	
	@ViewInject(id=R.id.tv_doctor_name)
	private TextView doctorNameTV;
	
	@ViewInject(id=R.id.tv_other_info)
	private TextView otherInfoTV;
	
	@ViewInject(id=R.id.iv_pic)
	private MyRoundImageView2 iconIV;
	
	@ViewInject(click="click",id=R.id.iv_accept)
	private ImageView acceptTV;
	
	@ViewInject(click="click",id=R.id.iv_reject)
	private ImageView rejectTV;
	
	@ViewInject(click="click",id=R.id.iv_reject2)
	private ImageView rejectTV2;
	
	@ViewInject(click="click",id=R.id.iv_close_vedio)
	private ImageView closeVedioIV;
	
	@ViewInject(click="click",id=R.id.iv_float_win)
	private ImageView floatWinIV;
	
	@ViewInject(click="click",id=R.id.iv_cammer)
	private ImageView cameraIV;
	
	@ViewInject(id=R.id.ll_connecting)
	private LinearLayout connectingLL;
	
	@ViewInject(id=R.id.rl_btn_center_row2)
	private RelativeLayout btnCenterRow2;
	
	@ViewInject(id=R.id.ll_doctor_info)
	private LinearLayout doctorInfoLL;
	
	@ViewInject(id=R.id.tv_connect_tips)
	private TextView connectTipsTV;
	
	@ViewInject(id=R.id.rl_connected)
	private RelativeLayout connectedRL;
	
	@ViewInject(id=R.id.tv_counting)
	private TextView countingTV;
	
	@ViewInject(id=R.id.rl_btn_left_row)
	private RelativeLayout btnLeftRow;
	
	@ViewInject(id=R.id.rl_btn_right_row)
	private RelativeLayout btnRightRow;
	
	@ViewInject(id=R.id.rl_btn_left_row2)
	private RelativeLayout btnLeftRow2;
	
	@ViewInject(id=R.id.rl_btn_right_row2)
	private RelativeLayout btnRightRow2;
	
	@ViewInject(id=R.id.iv_close_vedio_tips)
	private TextView closeVedioTipsTV;
	
	@ViewInject(id=R.id.iv_cammer_tips)
	private TextView cameraTipsTV;
	
	/**
	 * Caller profile. onCreate fills it from the cache, or loadDoctorThread fills it on a worker
	 * thread; it is shown only through initDoctorView on the main thread.
	 */
	private Doctor doctor;
	
	/**
	 * Caller account. It keys the cache lookup and the profile request, and it is sent as
	 * toAccountNo when fetching chat info.
	 */
	private String doctorAccountNo;
	
	private MyHandler handler;
	
	/**
	 * Together with detailId, picks the server endpoints. A non-blank detailId selects the video
	 * work-time requests; otherwise a non-null orderNo selects the voice-communication requests.
	 */
	private String orderNo;
	
	private ImageDownLoader mImageDownLoader;
	
	private String detailId;
	
	private String mVideoFilePath;         // 自定义采集的本地视频文件路径
	
	private VedioEndCallReceiver vedioEndCallReceiver;
	
	private int audioRoute = 0;  //0扬声器
	
	/**
	 * Set to 1 when the start request is acknowledged with errorCode "ACK".
	 */
	private int patientJoined = 0;
	
	/**
	 * Call timer state advanced once per second by counting; seconds rolls over into minutes at
	 * 60.
	 */
	private int minutes = 0;
	
	private int seconds = 0;
	
	private int showBtn = 1;//1展示，0不展示
	
	/**
	 * disconnect sets it to 1 before leaving the room, so VedioEndCallReceiver then skips its own
	 * finish.
	 */
	private int selfExit = 0;//0对方结束，1自己结束
	
	/**
	 * After onCreate it is 0 or 1, never the -1 intent default. changeToVoiceModel can drop it
	 * from 1 to 0 mid-call, after which the mute and camera buttons take their voice-mode
	 * meanings.
	 */
	private int vedioModel = 0; // 1视频，0语音
	
	/**
	 * Read by changeMute to pick the icon; the iv_close_vedio click toggles it only in voice mode.
	 */
	private int mute = 0;//是否静音 1开启静音，0取消静音
	
	
	/**
	 * Proximity sensing runs only between onResume and onPause, so the sensor hides controls only
	 * while this screen is in the foreground.
	 */
	private SensorManager mSensorManager;
	
	//传递感应数据的变量
	private Sensor mSensor;
	
	/**
	 * Remote user id passed to the floating-window service and used by onRestart to find the tile
	 * to move back.
	 */
	private String patientAccountNo;
	
	private boolean mServiceBound      = false;            // 是否已绑定悬浮窗服务

	
	/**
	 * Connection for the floating-window service. Binding with BIND_AUTO_CREATE keeps the service
	 * running while it is bound; onRestart unbinds when mServiceBound is set.
	 */
	private ServiceConnection mVideoCallServiceConnection = new ServiceConnection() {
	        @Override
	        public void onServiceConnected(ComponentName name, IBinder service) {
	            FloatVideoWindowService.MyBinder binder = (FloatVideoWindowService.MyBinder) service;
	            FloatVideoWindowService mFloatVideoWindowService = binder.getService();
	        }
	        @Override
	        public void onServiceDisconnected(ComponentName name) {
	        }
	 };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These flags are added before super.onCreate and setContentView so the ringing screen
		// wakes the device, appears over the lock screen and stays on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		context = this;
		// Opened before getLocalDoctor runs below, which reads cached Doctor rows from this
		// database.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true,
				4, new FinalDbUpdateListener());
		mImageDownLoader = new ImageDownLoader(context);
		try{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}catch(Exception e){e.printStackTrace();}
		// Must come before the findViewById calls and view use that follow.
		setContentView(R.layout.activity_voice_call_accept);
		try{
			StatusBarUtil.setStatusBarMode(this, true, R.color.white);
		}catch(Exception e){}
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);	   
		
		handler = new MyHandler(this);
		
		// Only on this path is vedioEndCallReceiver non-null, and onDestroy checks that before
		// unregistering.
		if(!isAssistant()){//不是小助手注册退出广播
		   vedioEndCallReceiver = new VedioEndCallReceiver();
		   IntentFilter filter = new IntentFilter();
	       filter.addAction("com.cyvonor.vedio.endcall");
	       registerReceiver(vedioEndCallReceiver,filter);
		}
		
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // An empty string here means no saved login, and that empty id is then used for the room
        // and the requests.
        accountNo = sharedata.getString("loginname", "");
        
        // The layout gets the local id so it can tell its own tile from remote ones, and gets this
        // activity as the target for tile click callbacks.
        mTRTCVideoLayout = findViewById(R.id.trtc_video_view_layout);
        mTRTCVideoLayout.setMySelfUserId(accountNo);
        mTRTCVideoLayout.setIVideoLayoutListener(this);
		
		Intent intent = getIntent();
		// There are two launch forms. With a JSON string under extJson, absent keys leave the
		// fields null and vedioModel 0. With plain extras, a missing vedioModel arrives as -1. A
		// parse failure finishes the screen.
		String extJson = intent.getStringExtra("extJson");
		try{
			if(!UtilString.isBlank(extJson)){
				JSONObject jobject = new JSONObject(extJson);
				if(jobject.has("orderNo")){
					orderNo = jobject.getString("orderNo");
				}
				if(jobject.has("detailId")){
					detailId = jobject.getString("detailId");
				}
				if(jobject.has("doctorAccountNo")){
					doctorAccountNo = jobject.getString("doctorAccountNo");
				}
				if(jobject.has("vedioModel")){
					vedioModel = jobject.getInt("vedioModel");
				}
			}else{
				orderNo = intent.getStringExtra("orderNo");
				detailId = intent.getStringExtra("detailId");
				doctorAccountNo = intent.getStringExtra("doctorAccountNo");
				vedioModel = intent.getIntExtra("vedioModel", -1);//1视频，0语音
			}	
		}catch(Exception e){e.printStackTrace();finish();}
		
		// Cache first. Only a miss triggers the network load, whose result reaches initDoctorView
		// through message 4.
		this.doctor = getLocalDoctor(doctorAccountNo);
		
		if(doctor == null){
			loadDoctorThread();
		}else{
			initDoctorView();
		}
		
		// Fallback for the plain-extras form. For example, detailId "12" gives 1 (video), while a
		// blank or null detailId gives 0 (voice).
		if(vedioModel == -1){vedioModel = UtilString.isBlank(detailId)?0:1;}
		
		if(vedioModel == 1){
			connectTipsTV.setText("邀请您进行视频通话...");
		}else{
			connectTipsTV.setText("邀请您进行语音通话...");
			cameraIV.setImageResource(R.drawable.icon_speakers_3x);
		}
		
		// The ring keeps playing until the accept reply is handled, a reject is confirmed, the
		// call is ended, or the end-call broadcast arrives.
		MediaSoundUtil.getInstance(context).playRingSound();
		
		// From API 23 on, if any one of the four permissions is missing, all four are requested
		// together under code 100. requestPermissions does not block, so the screen carries on
		// ringing meanwhile.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
	       if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
	              || ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
	              || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
	           List<String> permissions =new ArrayList<String>();
	           permissions.add(Manifest.permission.CAMERA);
	           permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
	           permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	           permissions.add(Manifest.permission.RECORD_AUDIO);
	           ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 100);
	       }
		}
		
	}
	
	/**
	 * Runs directly from onCreate on a cache hit, or from message 4 after the network load. A null
	 * doctor leaves the default views untouched.
	 */
	private void initDoctorView(){
		if(this.doctor == null){return;}
		doctorNameTV.setText(doctor.getName()+"医生");
		refreshDoctorIcon();
	}
	
	/**
	 * Click target for every view injected with click="click". iv_close_vedio and iv_cammer change
	 * meaning with vedioModel: in video mode they mean voice switch and camera flip, in voice mode
	 * mute and audio route.
	 */
	public void click(View view){
		Intent intent = new Intent();
		switch(view.getId()){
		case R.id.iv_accept:
			// The chat-info reply arrives as message 1; entering the room happens only after that
			// reply is handled.
			connectTipsTV.setText("连接中...");
			new loadChatInfo().start();
			break;
		case R.id.iv_reject:
			rejectConnect();
			break;
		case R.id.iv_reject2:
			disconnect();
			break;
		case R.id.iv_close_vedio:
			if(vedioModel == 1){
				changeToVoiceModel();
				// Command id 9 with exactly this text is what the peer's onRecvCustomCmdMsg checks
				// to switch itself to voice. The two flags request reliable and ordered delivery.
				mTRTCCloud.sendCustomCmdMsg(9, "ChangeToVoiceModel".getBytes(), true, true);
			}else{
				// mute 1 stops local audio capture; mute 0 restarts it. changeMute only swaps the
				// icon.
				if(mute == 0){
					mute = 1;
					changeMute();
					mTRTCCloud.stopLocalAudio();
				}else{
					mute = 0;
					changeMute();
					mTRTCCloud.startLocalAudio();
				}
			}
			break;
		case R.id.iv_cammer:
			if(vedioModel == 1){
				mTRTCCloud.switchCamera();
			}else{
				String tipText = "";
			    // audioRoute uses the same meaning enableAudioHandFree stores (0 speaker, 1
			    // earpiece), and the raw value is passed straight to setAudioRoute below.
			    if(audioRoute == 0){
			    	//听筒播放
					audioRoute = 1;
					cameraIV.setImageResource(R.drawable.icon_speakers_3x);
					tipText = "声音将通过听筒播放";
				}else{
					//扬声器播放
					audioRoute = 0;
					cameraIV.setImageResource(R.drawable.icon_speakers_play_3x);
					tipText = "声音将通过扬声器播放";
				}
				mTRTCCloud.setAudioRoute(audioRoute);
				// The tip goes through message 50, so MyHandler shows the toast.
				Message msg = handler.obtainMessage(50);
				Bundle data = msg.getData();
				data.putString("tips", tipText);
				handler.sendMessage(msg);
			}
			break;
		case R.id.iv_float_win:
			// applyFloatWindow reports whether overlays are allowed. Below Android N,
			// startVideoService is called whatever it returns.
			boolean canDrawOverlays = FloatPermissionManager.getInstance().applyFloatWindow(this);
            if (canDrawOverlays || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                startVideoService();

            }
			break;
		case R.id.toback:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 获取当前页面的视频模式
	 */
	private Integer getVedioModel(){
		return vedioModel;
	}
	
	/**
	 * 关闭聊天页面提示音乐
	 */
	private void stopRingPlay(){
		MediaSoundUtil.getInstance(this.context).stopPlay();
	}
	
	/**
	 * Confirming stops the ring, tells the server the call ended on endChatThread, and finishes
	 * with RESULT_OK. Cancel only closes the dialog.
	 */
	private void rejectConnect(){
		existDialog = new DialogSelect(context,
				"确定拒绝接听吗？",
				"", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				case R.id.rl_confirm:
					existDialog.dismiss();
					stopRingPlay();
					endChat();
					closeWindow();
					break;
				}
			}
		});
		existDialog.show();
	}
	
	/**
	 * 结束通话
	 */
	private void disconnect(){
		// On confirm, selfExit is set before exitRoom, so the end-call broadcast for this hang-up
		// does not finish the screen a second time.
		existDialog = new DialogSelect(context,
				"确定结束通话吗？",
				"", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				case R.id.rl_confirm:
					existDialog.dismiss();
					selfExit = 1;
					stopRingPlay();
					exitRoom();
					break;
				}
			}
		});
		existDialog.show();
	}
	
	/**
	 * 转义SQL字符串中的单引号
	 */
	private static String escapeSql(String value){
		// Doubles each single quote so the value stays inside the quoted SQL literal; for example,
		// a'b becomes a''b. Null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * A blank caller account returns before the thread starts, so message 4 is not sent in that
	 * case and the default caller view stays.
	 */
	private void loadDoctorThread(){
		if(UtilString.isBlank(doctorAccountNo)){
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String,String>();
					params.put("fromAccountNo", doctorAccountNo);
					
					// Blocking POST, so it must stay on this worker thread. The reply is parsed
					// twice: first as Result to check for errorCode "ACK", then as Doctor.
					String hospitalJsonStr = WebRequestUtils.getInstance(
							MyApplication.getContext()).synPost("https://m.clinic.example/gateway/getDoctorInfoV3.action", params);
					Gson gson = new Gson();
					Result result = gson.fromJson(hospitalJsonStr,Result.class);
					if (result != null && result.getErrorCode()!=null && "ACK".equals(result.getErrorCode())) {
						// The field is written from this thread, and the main thread reads it
						// after message 4.
						doctor = gson.fromJson(hospitalJsonStr,Doctor.class);
						if(doctor!= null){
							// Delete-then-save leaves exactly one cached row for this accountNo,
							// which suits getLocalDoctor taking the first match.
							finalDb.deleteByWhere(Doctor.class, "accountNo='"+escapeSql(doctor.getAccountNo())+"'");
							finalDb.save(doctor);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Message 4 is sent whether the load succeeded or not.
				handler.sendEmptyMessage(4);
				super.run();
			}
		}.start();
	}
	
	/**
	 * Returns the first cached row for the account. A blank account, no rows, or a database
	 * exception all give null, which makes onCreate fall back to the network load.
	 */
	private Doctor getLocalDoctor(String doctorAccountNo){
		if(UtilString.isBlank(doctorAccountNo)){return null;}
		try {
			List<Doctor> doctors = finalDb.findAllByWhere(Doctor.class, "accountNo = '"+escapeSql(doctorAccountNo)+"'");
			if(doctors != null && doctors.size() > 0){
				return doctors.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 修改 showBtn参数实现按钮的显示及隐藏
	 * 
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
			// Every event delivered here flips showBtn and hides or shows the timer and in-call
			// controls together; onSensorChanged drives the same state.
			if(showBtn == 1){
				showBtn = 0;
				countingTV.setVisibility(View.GONE);
				connectedRL.setVisibility(View.GONE);
			}else{
				showBtn = 1;
				countingTV.setVisibility(View.VISIBLE);
				connectedRL.setVisibility(View.VISIBLE);
			}
		return super.onTouchEvent(event);
	}
	 
	/**
	 * Called from onEnterRoom after a successful entry; it switches from the ringing panel to the
	 * in-call panel. In video mode it hides the caller info, uses the speaker, turns the camera
	 * button into camera switching and shows the floating-window button. In voice mode it unmutes,
	 * routes audio to the earpiece and makes the button a hands-free toggle.
	 */
	private void startChat(){
		connectingLL.setVisibility(View.GONE);
		connectedRL.setVisibility(View.VISIBLE);
		showBtn = 1;
		if(vedioModel == 1){
			doctorInfoLL.setVisibility(View.GONE);
			enableAudioHandFree(true);
			cameraIV.setImageResource(R.drawable.icon_videocall_change3x);
			cameraTipsTV.setText("转换摄像头");
			floatWinIV.setVisibility(View.VISIBLE);
		}else{
			mute = 0;
			changeMute();
			enableAudioHandFree(false);//设置听筒与扬声器 true为扬声器 false为听筒
			cameraIV.setImageResource(R.drawable.icon_speakers_3x);
			cameraTipsTV.setText("免提");
		}
		
		// The timer starts before the start request is sent. That request's reply comes back as
		// message 2.
		startCounting();//开始计时
		new startChatThread().start();
	}
	
	private void endChat(){
		// Fire-and-forget: nothing here waits for the end request, so callers go on to finish the
		// screen at once.
		new endChatThread().start();
	}
	
	/**
	 * Ends the whole call through exitRoom, whatever the departing user or reason.
	 */
	private void closeComm(String userId,int reason){
		exitRoom();
	}
	
	private void startCounting(){
		connectTipsTV.setText("");
		countingTV.setText("00:00");
		connectTipsTV.setText("通话中");
		// Schedules the first tick (message 101) one second later. Each tick in counting schedules
		// the next, and nothing in this class removes message 101.
		handler.sendEmptyMessageDelayed(101, 1000);
	}
	
	/**
	 * 通话计时
	 */
	private void counting(){
		// Rollover happens before formatting. For example, entering with minutes 0 and seconds 60
		// shows 01:00 and leaves seconds at 1. Each field is zero-padded below 10, and minutes
		// above 99 print all their digits.
		if(seconds == 60){
			seconds = 0;
			minutes++;
		}
		String timerStr = "";
		if(minutes < 10){
			timerStr += "0"+minutes;
		}else{
			timerStr += ""+minutes;
		}
		timerStr += ":";
		if(seconds < 10){
			timerStr += "0"+seconds;
		}else{
			timerStr += ""+seconds;
		}
		countingTV.setText(timerStr);
		seconds++;
		handler.sendEmptyMessageDelayed(101, 1000);
	}
	
	/**
	 * Handles message 1 on the main thread. getString, getLong and getInt throw when a key is
	 * missing, so an ACK reply must carry all six fields before the room is entered; the
	 * JSONException is only logged.
	 */
	private void afterLoadChatInfoSuccess(String jsonStr){
		try{
			if(TextUtils.isEmpty(jsonStr)) {return;}
			JSONObject result = new JSONObject(jsonStr);
			String resultCode = result.getString("errorCode");
			if(!Util.isEmpty(resultCode) && resultCode.equals("ACK")){
				Long chatId = result.getLong("chatId");
				String startTime = result.getString("startTime");
				String endTime = result.getString("endTime");
				String userSign = result.getString("userSign");
				Integer doctorJoined = result.getInt("doctorJoined");
				Integer patientJoined = result.getInt("patientJoined");
				MediaSoundUtil.getInstance(this.context).stopPlay();
				// chatId becomes the numeric room id, and userSign is the signature for the local
				// accountNo.
				gotoEnterRoom(Config.TRTC_APP_ID,chatId.intValue(), accountNo, userSign);
			}else{
				// Any errorCode other than ACK stops the ring and closes the screen without
				// entering a room.
				MediaSoundUtil.getInstance(this.context).stopPlay();
				finish();
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Every normal close goes through here with RESULT_OK, including reject, exitRoom and message
	 * 104.
	 */
	private void closeWindow(){
		setResult(RESULT_OK);
		finish();
	}
	

	/**
	 * Handles message 2. Only an ACK reply changes state; any other reply, and unparsable JSON,
	 * leave patientJoined at 0.
	 */
	private void afterStartChatSuccess(String jsonStr){
		try{
			if(TextUtils.isEmpty(jsonStr)) {return;}
			JSONObject result = new JSONObject(jsonStr);
			String resultCode = result.getString("errorCode");
			if(!Util.isEmpty(resultCode) && resultCode.equals("ACK")){
				this.patientJoined = 1;
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The scene follows the call mode: the audio-call scene for voice (0), the video-call scene
	 * otherwise. The role is always anchor, so enterRoom always starts local audio. The stream
	 * list is created before initTRTCSDK installs the listener, whose callbacks add to it.
	 */
	private void gotoEnterRoom(int sdkAppId, int roomId, String userId, String userSig) {
        mAppScene = TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL;
        if(vedioModel == 0){ 
        	mAppScene = TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL;
        }
        mIsCustomCaptureAndRender = false;
        
        mTRTCParams = new TRTCCloudDef.TRTCParams(sdkAppId, userId, userSig, roomId, "", "");
        // 设置角色为主播
        mTRTCParams.role = TRTCCloudDef.TRTCRoleAnchor;
        
        mTRTCVideoStreams = new ArrayList<>();
        // 初始化 TRTCCloud，界面回调接口，用于接收或显示远端视频画面
        initTRTCSDK();

        // mIsCustomCaptureAndRender was just set to false, so this branch is skipped and the SDK
        // renders.
        if (mIsCustomCaptureAndRender) {
            initCustomCapture();
        }
        enterRoom();
    }
	
	private void initCustomCapture() {
        mVideoFilePath = getIntent().getStringExtra(KEY_VIDEO_FILE_PATH);
    }
	
	@Override
	protected void onDestroy() {
		if(vedioEndCallReceiver != null){
			unregisterReceiver(vedioEndCallReceiver);
			vedioEndCallReceiver = null;
		}
		if(forceDialog != null){
			forceDialog.dismiss();
		}
		if(existDialog != null){
			existDialog.dismiss();
		}
		// 销毁实例
        if (mTRTCCloud != null) {
            // The listener is cleared before the shared instance is destroyed, so no late callback
            // reaches this finishing activity.
            mTRTCCloud.setListener(null);
            TRTCCloud.destroySharedInstance();
        }
		super.onDestroy();
	}
	
	public void stopRing(){
		MediaSoundUtil.getInstance(this.context).stopPlay();
	}
	
	
	
	
	/**
	 * Holds the activity through a weak reference, so the SDK's listener slot does not keep a
	 * closed screen alive. Callbacks that update the activity fetch it from that reference first.
	 */
	private static class TRTCCloudListenerImpl extends TRTCCloudListener {

        private WeakReference<VedioCallAcceptActivity_backup> mActivityRef;

        public TRTCCloudListenerImpl(VedioCallAcceptActivity_backup activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        /**
         * 错误通知，视频通话的代码逻辑中，会遇到各种各样的错误
         *
         * @param errCode 错误码
         * @param errMsg  错误信息
         * @param extraInfo 额外信息
         */
        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            // Any SDK error shows its message and code and then ends the call through exitRoom.
            Log.i(TAG, "onError: errCode = " + errCode + " errMsg = " + errMsg);

            VedioCallAcceptActivity_backup activity = mActivityRef.get();
            Toast.makeText(activity, "onError: " + errMsg + "[" + errCode + "]", Toast.LENGTH_SHORT).show();
            activity.exitRoom();
        }

        /**
         * 进房成功的事件回调
         */
        @Override
        public void onEnterRoom(long elapsed) {
            Log.i(TAG, "onEnterRoom: elapsed = " + elapsed);
            VedioCallAcceptActivity_backup activity = mActivityRef.get();
            if (activity != null) {
                // A non-negative elapsed means the entry succeeded; a negative value is a failure
                // and ends the call.
                if (elapsed >= 0) {
                    Toast.makeText(activity, "连接成功", Toast.LENGTH_SHORT).show();
                    // 设置云端的混流转码参数
                    activity.updateCloudMixtureParams();
                    activity.startChat();
                } else {
                    // 进房失败
                    Toast.makeText(activity, "加入房间失败", Toast.LENGTH_SHORT).show();
                    activity.exitRoom();
                }
            }
        }

        /**
         * 退出房间的事件回调
         *
         * @param reason 离开房间原因
         */
        @Override
        public void onExitRoom(int reason) {
            super.onExitRoom(reason);
        }
        
        @Override
        public void onRemoteUserEnterRoom(String userId) {
            super.onRemoteUserEnterRoom(userId);
        }

        @Override
        public void onRecvCustomCmdMsg(String userId, int cmdID, int seq, byte[] msg) {

            // new String uses the platform default charset, the same one getBytes() uses on the
            // sending side in click.
            String strMsg = new String(msg);
            // Only this exact command switches to voice; other commands are just passed on to
            // super.
            if (cmdID == 9 && strMsg.equals("ChangeToVoiceModel")) {
                VedioCallAcceptActivity_backup activity = mActivityRef.get();
                activity.changeToVoiceModel();
            }

            super.onRecvCustomCmdMsg(userId, cmdID, seq, msg);
        }

        /**
         * 有新的用户加入了当前视频房间
         *
         * @param userId 用户标识
         */
        @Override
        public void onUserEnter(String userId) {
            Log.i(TAG, "onUserEnter: userId = " + userId);
        }

        /**
         * 有用户离开了当前视频房间
         *
         * @param userId 用户标识
         * @param reason 离开原因
         */
        @Override
        public void onUserExit(String userId, int reason) {
            Log.i(TAG, "onUserExit: userId = " + userId + " reason = " + reason);
        }

        /**
         * 有用户离开当前通话房间
         *
         * @param userId 用户标识
         * @param reason 离开原因
         */
        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            Log.i(TAG, "onUserExit: userId = " + userId + " reason = " + reason);
            VedioCallAcceptActivity_backup activity = mActivityRef.get();
            if (activity != null) {
                // Both the main and sub stream renders and their tiles are released before the
                // call is ended below.
                activity.mTRTCCloud.stopRemoteView(userId);
                activity.mTRTCCloud.stopRemoteSubStreamView(userId);
                activity.mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                activity.mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);

                // 如果在连麦其他房间中，判断是该房间中的哪个用户退出房间
                if (userId.equals(activity.mConnectingUserId)) {
                    activity.mConnectingUserId = "";
                    activity.mConnectingRoomId = "";
                    activity.mIsConnectingOtherRoom = false;
                }
                activity.updateCloudMixtureParams();
                
                // Any remote departure ends this call, since closeComm always leaves the room.
                activity.closeComm(userId,reason);
            }

            super.onRemoteUserLeaveRoom(userId, reason);
        }

        /**
         * 用户视频的可见状态改变
         *
         * @param userId    用户标识
         * @param available true：允许观看该用户的视频；false：禁止观看该用户的视频
         */
        @Override
        public void onUserVideoAvailable(final String userId, boolean available) {
            VedioCallAcceptActivity_backup activity = mActivityRef.get();
			// In voice mode, video availability is ignored entirely, including the stream list and
			// the mix.
			if(activity != null && activity.getVedioModel().intValue() == 0){
				return;
			}
            Log.i(TAG, "onUserVideoAvailable: userId = " + userId + " available = " + available);
            TRTCVideoStream changeVideoStream = new TRTCVideoStream();
            changeVideoStream.userId = userId;
            changeVideoStream.streamType = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG;
            if (activity != null) {
                if (!activity.mIsCustomCaptureAndRender) {
                    // SDK rendering runs first so the tile exists before the layout updates its
                    // status below.
                    activity.startSDKRender(userId, available, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                } else {
                    activity.startCustomRender(userId, available);
                }
                
                // Adding skips an existing (userId, BIG) pair; removing drops the matching pair.
                if (available) {
                    if (!activity.isContainVideoStream(userId, changeVideoStream.streamType)) {
                        activity.mTRTCVideoStreams.add(changeVideoStream);
                    } else {
                        Log.i(TAG, "onUserVideoAvailable: already contains video");
                    }
                } else {
                    activity.removeVideoStream(userId, changeVideoStream.streamType);
                }

                // 设置云端的混流转码参数
                activity.updateCloudMixtureParams();
                // 更新视频画面状态
                activity.mTRTCVideoLayout.updateVideoStatus(userId, available);

                // The tile for this user is brought to the main screen whether its video just
                // appeared or disappeared.
                activity.mTRTCVideoLayout.showAtMainScreen(userId);
            }
        }

        /**
         * 用户辅流的可见状态改变
         *
         * @param userId    用户标识
         * @param available true:该用户开始共享辅流  false:该用户停止共享辅流
         */
        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            Log.i(TAG, "onUserSubStreamAvailable: userId = " + userId + " available = " + available);
            // Same bookkeeping as the main stream, keyed by the SUB stream type. It ignores
            // vedioModel and has no layout status update.
            TRTCVideoStream subStream = new TRTCVideoStream();
            subStream.userId = userId;
            subStream.streamType = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB;
            VedioCallAcceptActivity_backup activity = mActivityRef.get();
            if (activity != null) {
                activity.startSDKRender(userId, available, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
                if (available) {
                    if (!activity.isContainVideoStream(userId, subStream.streamType)) {
                        activity.mTRTCVideoStreams.add(subStream);
                    }
                } else {
                    activity.removeVideoStream(userId, subStream.streamType);
                }
                // 设置云端的混流转码参数
                activity.updateCloudMixtureParams();
            }
        }

        /**
         * 用户声音的可见状态改变
         *
         * @param userId    用户标识
         * @param available true：允许收听该用户的声音；false：禁止收听该用户的声音
         */
        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            Log.i(TAG, "onUserAudioAvailable: userId = " + userId + " available = " + available);
        }

        /**
         * 流类型（即 streamType）在首次收到视频帧时的回调
         *
         * @param userId     用户标识符
         * @param streamType 指定的视频流类型，即：TRTC_VIDEO_STREAM_TYPE_BIG、TRTC_VIDEO_STREAM_TYPE_SMALL、TRTC_VIDEO_STREAM_TYPE_SUB
         * @param width      视频图像的宽度
         * @param height     视频图像的高度
         */
        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            Log.i(TAG, "onFirstVideoFrame: userId = " + userId + " streamType = " + streamType
                    + " width = " + width + " height = " + height);
        }

        /**
         * 各路音量大小回调
         *
         * @param volumeInfos 所有用户的音量
         * @param totalVolume 总音量
         */
        @Override
        public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumeInfos, int totalVolume) {
            // Fires only while volume evaluation is on; enterRoom turns it off with interval 0.
            for (int i = 0; i < volumeInfos.size(); i++) {
                mActivityRef.get().mTRTCVideoLayout.updateAudioVolume(volumeInfos.get(i).userId, volumeInfos.get(i).volume);
            }
        }

        @Override
        public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
        }

        @Override
        public void onDisConnectOtherRoom(int errCode, String errMsg) {
        }

        @Override
        public void onNetworkQuality(TRTCCloudDef.TRTCQuality trtcQuality, ArrayList<TRTCCloudDef.TRTCQuality> arrayList) {
            VedioCallAcceptActivity_backup activity = mActivityRef.get();
            if (activity != null) {
                // The first argument is the local user's quality and the list holds each remote
                // user's; every entry updates that user's tile indicator.
                activity.mTRTCVideoLayout.updateNetworkQuality(trtcQuality.userId, trtcQuality.quality);
                for (TRTCCloudDef.TRTCQuality remoteQuality : arrayList) {
                    activity.mTRTCVideoLayout.updateNetworkQuality(remoteQuality.userId, remoteQuality.quality);
                }
            }
        }

        @Override
        public void onStatistics(TRTCStatistics trtcStatistics) {
        }
    }

    /**
     * sharedInstance returns the one SDK object that onDestroy later destroys. Custom capture
     * follows mIsCustomCaptureAndRender, which is false when called from gotoEnterRoom.
     */
    private void initTRTCSDK() {
        mTRTCListener = new TRTCCloudListenerImpl(this);
        mTRTCCloud = TRTCCloud.sharedInstance(this);
        mTRTCCloud.setListener(mTRTCListener);
        mTRTCCloud.enableCustomVideoCapture(mIsCustomCaptureAndRender);
    }

    private void startCustomLocalPreview(boolean bStart) {
    }

    /**
     * Starting allocates a tile under the local user id and previews the front camera into it. If
     * the layout has no tile free, only a toast is shown. Stopping stops the preview and recycles
     * that tile.
     */
    private void startSDKLocalPreview(boolean bStart) {
        if (bStart) {
            TXCloudVideoView txCloudVideoView = mTRTCVideoLayout.allocCloudVideoView(mTRTCParams.userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
            if (txCloudVideoView != null) {
                mTRTCCloud.startLocalPreview(true, txCloudVideoView);
            } else {
                Toast.makeText(this, "本地预览失败。", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (mTRTCCloud != null) {
                mTRTCCloud.stopLocalPreview();
                mTRTCVideoLayout.recyclerCloudViewView(mTRTCParams.userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
            }
        }
    }

    private void startCustomRender(String userId, boolean available) {
    }

    /**
     * Reuses the tile for (userId, streamType) or allocates one. When the layout returns none, the
     * stream is not rendered.
     */
    private void startSDKRender(String userId, boolean available, int streamType) {
        if (available) {
            TXCloudVideoView txCloudVideoView = mTRTCVideoLayout.findCloudViewView(userId, streamType);
            if (txCloudVideoView == null) {
                txCloudVideoView = mTRTCVideoLayout.allocCloudVideoView(userId, streamType);
            }
            if (txCloudVideoView != null) {
                mTRTCCloud.setDebugViewMargin(userId, new TRTCCloud.TRTCViewMargin(0.0f, 0.0f, 0.1f, 0.0f));
                if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) {
                    mTRTCCloud.setRemoteViewFillMode(userId, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
                    mTRTCCloud.startRemoteView(userId, txCloudVideoView);
                } else if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) {
                    mTRTCCloud.setRemoteSubStreamViewFillMode(userId, TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
                    mTRTCCloud.startRemoteSubStreamView(userId, txCloudVideoView);
                }
            }
        } else {
            // Hiding a main stream stops rendering but keeps its tile, while hiding a sub stream
            // also recycles its tile.
            if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) {
                mTRTCCloud.stopRemoteView(userId);
            } else if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) {
                mTRTCCloud.stopRemoteSubStreamView(userId);
                mTRTCVideoLayout.recyclerCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
            }
        }
    }

    /**
     * All local settings, and the encoder and QoS parameters in setTRTCCloudParam, are applied
     * before mTRTCCloud.enterRoom, which must come last.
     */
    private void enterRoom() {
        mTRTCCloud.enableCustomVideoCapture(mIsCustomCaptureAndRender);
        enableAudioVolumeEvaluation(false);
        if (mTRTCParams.role == TRTCCloudDef.TRTCRoleAnchor) {
        	// Local camera preview is started only in video mode; voice calls send audio only.
        	if(vedioModel == 1){
        		startLocalPreview(true);
        		mIsEnableVideo = true;
        	}else{
        		mIsEnableVideo = false;
        	}
            mIsEnableAudio = true;
            mTRTCCloud.startLocalAudio();
        } else {
            mIsEnableAudio = false;
            mIsEnableVideo = false;
        }
        setVideoFillMode(true);
        setVideoRotation(true);
        // Speaker for now; startChat later switches voice calls to the earpiece.
        enableAudioHandFree(true);
        enableGSensor(false);
        enableVideoEncMirror(true);
        
        setTRTCCloudParam();
        
        mTRTCCloud.enterRoom(mTRTCParams, mAppScene);
    }
    
    /**
     * Main stream: 640x360 portrait at 15 fps and 600 kbps. Bandwidth control is left to the
     * server, with clarity preferred over smoothness. The small-stream parameters are built but
     * passed with enable set to false, so only the main stream is encoded, and remote main streams
     * are requested.
     */
    private void setTRTCCloudParam(){
    	TRTCCloudDef.TRTCVideoEncParam param = new TRTCCloudDef.TRTCVideoEncParam();
		param.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_640_360 ;
		param.videoFps = 15;
		param.videoBitrate = 600;
		param.videoResolutionMode= TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
		mTRTCCloud.setVideoEncoderParam(param);
		TRTCCloudDef.TRTCNetworkQosParam qos = new TRTCCloudDef.TRTCNetworkQosParam();
		qos.controlMode = TRTCCloudDef.VIDEO_QOS_CONTROL_SERVER;
		qos.preference = TRTCCloudDef.TRTC_VIDEO_QOS_PREFERENCE_CLEAR;
		mTRTCCloud.setNetworkQosParam(qos);
		TRTCCloudDef.TRTCVideoEncParam small_param = new TRTCCloudDef.TRTCVideoEncParam();
		small_param.videoResolution = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_160_90;
		small_param.videoFps = 15;
		small_param.videoBitrate= 100;
		small_param.videoResolutionMode= TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
		mTRTCCloud.enableEncSmallVideoStream(false, small_param);
		mTRTCCloud.setPriorRemoteVideoStreamType(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
    }

    /**
     * Restores the caller panel, sends the end request, stops the preview, leaves the room, and
     * finishes with RESULT_OK. Any exception is logged and the remaining steps are skipped.
     */
    private void exitRoom() {
        try{
        	connectTipsTV.setVisibility(View.GONE);
			doctorInfoLL.setVisibility(View.VISIBLE);
			mTRTCVideoLayout.setVisibility(View.GONE);
			endChat();
	        startLocalPreview(false);
	        if (mTRTCCloud != null) {
	            mTRTCCloud.exitRoom();
	        }
	        closeWindow();
	        Toast.makeText(context, "通话已结束", Toast.LENGTH_SHORT).show();
        }catch(Exception e){e.printStackTrace();}
        
    }

    private void setVideoFillMode(boolean fillMode) {
        if (fillMode) {
            mTRTCCloud.setLocalViewFillMode(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
        } else {
            mTRTCCloud.setLocalViewFillMode(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT);
        }
    }

    private void setVideoRotation(boolean portrait) {
        if (portrait) {
            mTRTCCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_0);
        } else {
            mTRTCCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_90);
        }
    }

    /**
     * Keeps audioRoute in step with the SDK route (0 speaker, 1 earpiece); the iv_cammer toggle
     * reads audioRoute to pick the next route.
     */
    private void enableAudioHandFree(boolean enable) {
    	if(enable){//扬声器
    		audioRoute = 0;
    		mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);
    	}else{//听筒
    		audioRoute = 1;
    		mTRTCCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_EARPIECE);
    	}
    	
    }

    private void enableGSensor(boolean enable) {
        if (enable) {
            mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_UIFIXLAYOUT);
        } else {
            mTRTCCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        }
    }

    /**
     * A positive interval in milliseconds turns volume callbacks on and shows the tile volume
     * bars; 0 turns both off.
     */
    private void enableAudioVolumeEvaluation(boolean enable) {
        if (enable) {
            mTRTCCloud.enableAudioVolumeEvaluation(300);
            mTRTCVideoLayout.showAllAudioVolumeProgressBar();
        } else {
            mTRTCCloud.enableAudioVolumeEvaluation(0);
            mTRTCVideoLayout.hideAllAudioVolumeProgressBar();
        }
    }

    /**
     * The flag is passed through as start (true) or stop (false) to the preview method that
     * matches the capture mode.
     */
    private void startLocalPreview(boolean frontCamera) {
        if (!mIsCustomCaptureAndRender) {
            startSDKLocalPreview(frontCamera);
        } else {
            startCustomLocalPreview(frontCamera);
        }
    }

    /**
     * Null entries and null user ids never match, so a malformed entry cannot count as a
     * duplicate.
     */
    private boolean isContainVideoStream(String userId, int streamType) {
        for (TRTCVideoStream stream : mTRTCVideoStreams) {
            if (stream != null) {
                if (stream.userId != null && stream.userId.equals(userId)) {
                    if (stream.streamType == streamType) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes only the first match, which is enough because the list holds no duplicate pairs.
     */
    private void removeVideoStream(String userId, int streamType) {
        int index = -1;
        for (int i = 0; i < mTRTCVideoStreams.size(); i++) {
            TRTCVideoStream stream = mTRTCVideoStreams.get(i);
            if (stream != null) {
                if (stream.userId != null && stream.userId.equals(userId)) {
                    if (stream.streamType == streamType) {
                        index = i;
                        break;
                    }
                }
            }
        }

        if (index != -1) {
            mTRTCVideoStreams.remove(index);
        }
    }
    
    /**
     * List entry identified by the pair of userId and streamType.
     */
    private static class TRTCVideoStream {
        public String userId;
        public int streamType;
    }

    private void enableVideoEncMirror(boolean mirror) {
        mTRTCCloud.setVideoEncoderMirror(mirror);
    }

    private void setLocalViewMirror(int localMirrorType) {
        mTRTCCloud.setLocalViewMirror(localMirrorType);
    }

    @Override
    public void onClickItemFill(String userId, int streamType, boolean isFillScreen) {
        // BIG and SMALL share the main-view fill setting, and anything else uses the sub-stream
        // one. isFillScreen true gives FILL; false gives FIT.
        if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG || streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SMALL) {
            mTRTCCloud.setRemoteViewFillMode(userId, !isFillScreen ? TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT : TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
        } else {
            mTRTCCloud.setRemoteSubStreamViewFillMode(userId, !isFillScreen ? TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT : TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
        }
    }

    @Override
    public void onClickItemMuteAudio(String userId, boolean isMute) {
        mTRTCCloud.muteRemoteAudio(userId, isMute);
    }

    @Override
    public void onClickItemMuteVideo(String userId, int streamType, boolean isMute) {
        // Main streams are muted at the SDK. Sub streams are toggled by stopping or restarting
        // rendering into their existing tile.
        if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG) {
            mTRTCCloud.muteRemoteVideoStream(userId, isMute);
        } else if (streamType == TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB) {
            if (isMute) {
                mTRTCCloud.stopRemoteView(userId);
            } else {
                TXCloudVideoView txCloudVideoView = mTRTCVideoLayout.findCloudViewView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
                if (txCloudVideoView != null) {
                    mTRTCCloud.startRemoteView(userId, txCloudVideoView);
                }
            }
        }
    }

    /**
     * Runs locally when the user taps the video button, and on the peer's command 9. Setting
     * vedioModel to 0 makes onUserVideoAvailable ignore later video changes and switches the two
     * side buttons to mute and audio route. Local audio keeps running, and mute is reset to 0 to
     * match.
     */
    private void changeToVoiceModel(){
		mIsEnableVideo = false;
    	mTRTCCloud.stopLocalPreview();
    	mTRTCCloud.stopAllRemoteView();
    	mTRTCVideoLayout.setVisibility(View.GONE);
    	doctorInfoLL.setVisibility(View.VISIBLE);
    	vedioModel = 0;
    	mute = 0;
    	changeMute();
    	cameraIV.setImageResource(R.drawable.icon_speakers_play_3x);
		cameraTipsTV.setText("免提");
    }
    
    private void changeMute(){
    	// The icon follows mute, while the label text is the same in both states.
    	if(mute == 0){
    		closeVedioIV.setImageResource(R.drawable.icon_mute_3x);
    	}else{
    		closeVedioIV.setImageResource(R.drawable.icon_mute_open_3x);
    	}
    	closeVedioTipsTV.setText("静音");
    }

    /**
     * 更新云端混流（转码）参数
     * <p>
     * 自己的画面铺满整个画布，其余各路视频流以小画面叠放在左右两侧。
     */
    private void updateCloudMixtureParams() {
        // Builds the whole mix config from scratch on every call, so it always reflects the
        // current mTRTCVideoStreams.
        TRTCCloudDef.TRTCTranscodingConfig config = new TRTCCloudDef.TRTCTranscodingConfig();

        // 设置混流后画面的分辨率大小、每秒采集帧数、码率
        config.appId = 0;  // 腾讯连麦服务的AppId
        config.bizId = 0;  // 腾讯连麦服务的BizId
        // Portrait canvas of 720x1280 at 15 fps and 1500 kbps, with 48 kHz mono audio at 64 kbps.
        config.videoWidth = 720;
        config.videoHeight = 1280;
        config.videoGOP = 1;
        config.videoFramerate = 15;
        config.videoBitrate = 1500;
        config.audioSampleRate = 48000;
        config.audioBitrate = 64;
        config.audioChannels = 1;

        // 配置混流中各路画面的位置信息
        TRTCCloudDef.TRTCMixUser mixUser = new TRTCCloudDef.TRTCMixUser();
        // The local user fills the whole canvas at zOrder 0, under every remote tile.
        mixUser.userId = mTRTCParams.userId;
        mixUser.zOrder = 0;
        mixUser.x = 0;
        mixUser.y = 0;
        mixUser.width = 720;
        mixUser.height = 1280;
        config.mixUsers = new ArrayList<>();
        config.mixUsers.add(mixUser);

        // Remote tiles are 180x320, three per column from the bottom up. For example, index 0 sits
        // at (535, 910), index 1 at (535, 590), index 2 at (535, 270), and index 3 at (5, 910).
        // From index 6 on, this loop sets no position.
        int index = 0;
        for (TRTCVideoStream videoStream : mTRTCVideoStreams) {
            TRTCCloudDef.TRTCMixUser mixUserTemp = new TRTCCloudDef.TRTCMixUser();
            if (mIsConnectingOtherRoom && videoStream.userId.equalsIgnoreCase(mConnectingUserId)) {
                mixUserTemp.roomId = mConnectingRoomId;
            }
            mixUserTemp.userId = videoStream.userId;
            mixUserTemp.streamType = videoStream.streamType;
            // zOrder starts at 1, so each later stream is drawn over the earlier ones and all are
            // drawn over the local canvas.
            mixUserTemp.zOrder = index + 1;
            if (index < 3) {
                mixUserTemp.x = 535;
                mixUserTemp.y = 1230 - index * 320 - 320;
                mixUserTemp.width = 180;
                mixUserTemp.height = 320;
            } else if (index < 6) {
                mixUserTemp.x = 5;
                mixUserTemp.y = 1230 - (index - 3) * 320 - 320;
                mixUserTemp.width = 180;
                mixUserTemp.height = 320;
            }
            config.mixUsers.add(mixUserTemp);
            index++;
        }
        mTRTCCloud.setMixTranscodingConfig(config);
    }

    private void refreshDoctorIcon(){
		// An empty picture path is replaced with a default one in the in-memory doctor only; the
		// cached row is not saved again.
		if(TextUtils.isEmpty(doctor.getPic())){
			doctor.setPic("/media/account/icon_doctor.png");
		}
		String picPath = MyApplication.getInstance().parseAnanUrl(doctor.getPic());
		// Glide loads a quarter-size thumbnail first, crops to a circle and caches both the full
		// and the transformed image, with the local doctor icon shown until the load completes.
		Glide.with(context).load(picPath).thumbnail(0.25f).circleCrop()
		.diskCacheStrategy(DiskCacheStrategy.ALL)//缓存全尺寸和修改的尺寸
		.placeholder(R.drawable.icon_doctor)
		.into(iconIV);
	}

    /**
     * Runs on the thread that created it, the main thread from onCreate. Messages: 1 chat-info
     * reply, 2 start reply, 4 caller loaded, 50 tip toast, 100 error toast from msg.obj, 101 timer
     * tick, 104 close. It does nothing once the activity has been collected.
     */
    static class MyHandler extends Handler{
    	WeakReference<VedioCallAcceptActivity_backup> mActivity;
		MyHandler(VedioCallAcceptActivity_backup activity){
			mActivity = new WeakReference<VedioCallAcceptActivity_backup>(activity);
		}
        @Override
        public void handleMessage(Message msg) {
        	VedioCallAcceptActivity_backup activity = mActivity.get();
            if(activity == null){return;}
            switch (msg.what){
            case 1:
            	activity.afterLoadChatInfoSuccess(msg.getData().getString("resultJsonStr"));
            	break;
            case 2:
            	activity.afterStartChatSuccess(msg.getData().getString("resultJsonStr"));
            	break;
            case 4:
            	activity.initDoctorView();
            	break;
            case 50:
            	Bundle data = msg.getData();
            	Toast.makeText(activity, data.getString("tips"), Toast.LENGTH_SHORT).show();
            	break;
            case 100:
				String errorMsg = (String)msg.obj;
            	Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
            	break;
            case 101://通话计时
            	activity.counting();
            	break;
            case 104://关闭页面
            	activity.closeWindow();
            	break;
            }
        }
    }
    
    
    /**
     * Runs off the main thread. A non-null reply goes to message 1; a null reply or a thrown
     * exception leads to message 100.
     */
    private class loadChatInfo extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("toAccountType", "doctor");
				params.put("toAccountNo", doctorAccountNo);
				params.put("orderNo", orderNo);
				params.put("optType", "callee");
				params.put("opt", "shengwang");
				// accountNo, doctorAccountNo, orderNo and detailId are sent as they are, including
				// when null.
				params.put("detailId", detailId);
				String hospitalJsonStr = WebRequestUtils.getInstance(getApplicationContext())
				.synPost("https://m.clinic.example/gateway/getDoctorVedioWorkTimeChatInfo.action",
						params);
				if (hospitalJsonStr != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", hospitalJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(100);
			msg.getData().putString("errorMsg", "通话失败");
			handler.sendMessage(msg);
		}
	}
    
    /**
     * Picks the video work-time start endpoint when detailId is non-blank, otherwise the voice
     * endpoint when orderNo is non-null. If neither is set, the URL stays empty. A non-null reply
     * becomes message 2.
     */
    private class startChatThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("toAccountType", "doctor");
				String url = "";
				if(!UtilString.isBlank(detailId)){
					url = "https://m.clinic.example/gateway/startDoctorVedioWorkTimeDetail.action";
					params.put("detailId", detailId);
				}else if(orderNo != null){
					url = "https://m.clinic.example/gateway/startVoiceComm.action";
					params.put("orderNo", orderNo);
				}
				String hospitalJsonStr = WebRequestUtils.getInstance(getApplicationContext())
				.synPost(url,params);
				Log.e("请求返回", hospitalJsonStr);
				if (hospitalJsonStr != null) {
					Message msg = handler.obtainMessage(2);
					msg.getData().putString("resultJsonStr", hospitalJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
    
    
    /**
     * Same endpoint choice as startChatThread, but for the end requests, and it adds optType
     * "callee". It is started by both reject and exitRoom.
     */
    private class endChatThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("toAccountType", "doctor");
				params.put("optType", "callee");
				String url = "";
				if(!UtilString.isBlank(detailId)){
					url = "https://m.clinic.example/gateway/endDoctorVedioWorkTimeDetail.action";
					params.put("detailId", detailId);
				}else if(orderNo !=null){
					url = "https://m.clinic.example/gateway/endVoiceComm.action";
					params.put("orderNo", orderNo);
				}
				String hospitalJsonStr = WebRequestUtils.getInstance(getApplicationContext())
				.synPost(url,params);
				Log.e("请求返回", hospitalJsonStr);
				if (hospitalJsonStr != null) {
					Message msg = handler.obtainMessage(3);
					msg.getData().putString("resultJsonStr", hospitalJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
    
    /**
     * Receives the end-call broadcast registered in onCreate. It finishes the screen only when the
     * other side ended the call; after a local hang-up, exitRoom has already closed it.
     */
    public class VedioEndCallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "通话结束");
			try{
				if(selfExit == 0){
					MediaSoundUtil.getInstance(context).stopPlay();
					finish();
				}
			}catch(Exception e){e.printStackTrace();}
		}
	}
    /******************************液晶屏近距离熄灭*******************************/
    @Override
    public void onSensorChanged(SensorEvent event) {
    	// A reading equal to the sensor's maximum range counts as nothing near, so the controls
    	// are shown. Any other reading hides them, the same way onTouchEvent does.
    	float value = event.values[0];
    	if(value == mSensor.getMaximumRange()){
    		showBtn = 1;
			countingTV.setVisibility(View.VISIBLE);
			connectedRL.setVisibility(View.VISIBLE);
    	}else{
    		showBtn = 0;
			countingTV.setVisibility(View.GONE);
			connectedRL.setVisibility(View.GONE);
    	}
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
	}

	@Override
	protected void onResume() {
		// Registered here and unregistered in onPause, so sensor events arrive only while the
		// screen is in the foreground.
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
	}

	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// super is skipped for the back key, so pressing back does not close the call screen; the
		// user has to reject or end the call.
		case KeyEvent.KEYCODE_BACK:
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Runs when the user returns from the floating window. It unbinds the service, then moves the
	 * video surface from whatever parent it has back into its TXCloudVideoView.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (mServiceBound) {
            unbindService(mVideoCallServiceConnection);
            mServiceBound = false;
        }
        // 把视频画面重新挂回当前页面的视图
        TXCloudVideoView videoView;
        // This looks up the view for patientAccountNo and falls back to the first big-stream view.
        // When no big view exists, there is nothing to move back.
        videoView = mTRTCVideoLayout.findCloudViewView(patientAccountNo, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        if (videoView == null) {
            videoView = mTRTCVideoLayout.findFirstCloudViewView(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
        }
        if (videoView == null) {
            return;
        }
        // When the remote user is the fullscreen one, the GL surface is moved; otherwise the
        // texture view is moved.
        if (mTRTCVideoLayout.getFullscreenUserId() != null && mTRTCVideoLayout.getFullscreenUserId().equals(patientAccountNo)) {
            TXCGLSurfaceView surfaceView = videoView.getGLSurfaceView();
            if (surfaceView != null && surfaceView.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) surfaceView.getParent();
                viewGroup.removeView(surfaceView);
                videoView.addVideoView(surfaceView);
            }
        } else {
            TextureView textureView = videoView.getVideoView();
            if (textureView != null && textureView.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) textureView.getParent();
                viewGroup.removeView(textureView);
                videoView.addVideoView(textureView);
            }
        }
	}
	
	/**
	 * Sends the task to the back and publishes the video layout through the static
	 * FloatVedioConstants.mVideoViewLayout for the floating window. The service is bound only when
	 * overlays are allowed, and mServiceBound records whether bindService succeeded so onRestart
	 * knows to unbind.
	 */
	private void startVideoService(){
		moveTaskToBack(true);//将当前页面移到后台
		FloatVedioConstants.mVideoViewLayout = this.mTRTCVideoLayout;
		boolean canDrawOverlays = FloatingWindowHelper.canDrawOverlays(this, true);
        if (canDrawOverlays) {
            Intent intent = new Intent(this, FloatVideoWindowService.class);
            intent.putExtra("userId", this.patientAccountNo);
            intent.putExtra("fromPage", "VedioCallAcceptActivity");
            intent.putExtra("vedioModel", this.vedioModel);
            mServiceBound = bindService(intent, mVideoCallServiceConnection, BIND_AUTO_CREATE);
        }
	}
	
}
