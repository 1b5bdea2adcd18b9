package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DoctorRemind;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.blankj.utilcode.util.AdaptScreenUtils;
import com.google.gson.Gson;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView, WebRequestUtils.CallBack<String>, View.OnClickListener,
								   QCloudFlashRecognizerListener, ActivityCompat.OnRequestPermissionsResultCallback{
	
	private SharedPreferences sharedata;
	protected DialogLoading loadingDialog;
	private Context context;
	private DialogMsgOpt forceDialog;// 显示弹窗内容dialog
	private Doctor currDoctor;

	private String identify;
	private String callNum;

	private String toAccountType;

	private String doctorAccountNo;
	private String patientAccountNo;
	private String orderNo;
	private DialogSelect existDialog;

	private String appVersion;
	private String doctorName;

	@Override
	public Resources getResources() {
		// Forces font scale back to the default so system font size does not change layout, then
		// scales density so the screen width counts as 360 dp. This runs on every resource lookup,
		// so keep it cheap.
		Resources resources = super.getResources();
		Configuration configuration = resources.getConfiguration();
		if(configuration.fontScale != 1){
			configuration = new Configuration();
			configuration.setToDefaults();
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
		resources = AdaptScreenUtils.adaptWidth(resources, 360);
		return resources;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Calling getResources resets fontScale to the default before the superclass handles the
		// change.
		if (newConfig.fontScale != 1)
			getResources();
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * 请求权限
	 */
	protected void requestPhonePermission(){
		List<String> per = new ArrayList<>();
		per.add(Manifest.permission.CALL_PHONE);
		per.add(Manifest.permission.READ_PHONE_STATE);
		// Request code 100 asks for both call and phone-state permissions at once. The calling
		// flow returns early and does not resume by itself.
		ActivityCompat.requestPermissions(ChatActivity.this,per.toArray(new String[per.size()]),100);
	}

	private void checkAvailVedioOrder() {
		new checkAvailVedioOrderThread().start();
	}

	private void getPatientPhoneNum() {
		//申请权限
		if (Build.VERSION.SDK_INT >= 23) {
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				requestPhonePermission();
				return;
			}
		}
		// If the saved number matches a SIM line, it is bound directly and no number choice is
		// shown.
		if (callNumInSims()) {
			//若此手机正在使用系统号码，通话时可直接拨打隐私号码
			//获取隐私号码进行通话，同时与预约进行关联
			bindPhoneNum();
			return;
		}

		//弹出本机可用的通话号码（当通话卡多个时选择，一个时直接使用）
		ArrayList<String> phoneNums = popupLocalPhoneNum();
		// A null list means permission was missing and a request is already under way. An empty
		// list means no SIM reported a number, so the saved or typed number is used instead.
		if (phoneNums != null && phoneNums.size() > 0) {
			if (phoneNums.size() == 1) {
				callNum = phoneNums.get(0);
				saveCallNum();
				bindPhoneNum();
			} else {
				Intent intent = new Intent();
				intent.putExtra("title", "请选择回拨号码");
				intent.putExtra("list", phoneNums);
				intent.setClass(context, BottomSelectDialogActivity.class);
				// Request code 211 returns the number the user picked from several SIM lines.
				startActivityForResult(intent, 211);
			}
			return;
		}
		if (UtilString.isBlank(callNum)) {
			//还未填写通话本机号码，填写后使用
			Intent intent = new Intent(context, PhoneNumberActivity.class);
			// Request code 212 returns a number the user typed by hand.
			startActivityForResult(intent, 212);
		} else {
			String msg = "请确认以下本机号码，不是请修改？\n" + callNum;
			existDialog = new DialogSelect(context, msg, "", "确定", "修改", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						Intent intent = new Intent(context, PhoneNumberActivity.class);
						startActivityForResult(intent, 212);
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						saveCallNum();
						bindPhoneNum();
						break;
					}
				}
			});
			existDialog.show();
		}
	}

	/**
	 * Returns formatted line numbers of call-capable accounts. It returns null only when
	 * permission is missing, and an empty list when lookup fails or no line has a number. Below
	 * API 23 it always returns an empty list.
	 */
	private ArrayList<String> popupLocalPhoneNum() {
		ArrayList<String> phoneNums = new ArrayList<>();
		//申请权限
		if (Build.VERSION.SDK_INT >= 23) {
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				//通过系统方法获取本地可用手机号码
				try {
					TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
					if (tm != null) {
						List<PhoneAccountHandle> list = tm.getCallCapablePhoneAccounts();
						// A SIM can report a blank line number, and such entries are skipped.
						for (PhoneAccountHandle handle : list) {
							String line1Number = tm.getLine1Number(handle);
							if (UtilString.isNotBlank(line1Number)) {
								phoneNums.add(ScreenUtil.formatPhoneNum(line1Number));
							}
						}
					}
				} catch (Exception e) {
					//获取号码异常时不能获取到电话号码
				}
			} else {
				requestPhonePermission();
				phoneNums = null;
			}
		}
		return phoneNums;
	}

	/**
	 * Posts an error log and then kills the process. Version and doctor name are set to empty
	 * strings so the message never contains "null".
	 */
	private void addSystemError() {
		try {
			//获取packagemanager的实例
			PackageManager packageManager = context.getApplicationContext().getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			appVersion = packInfo.versionName;
		} catch (Exception e) {
		}
		if (appVersion == null) {
			appVersion = "";
		}
		if (currDoctor != null) {
			doctorName = currDoctor.getName();
		}
		if (doctorName == null) {
			doctorName = "";
		}
		new addSystemErrorThread().start();
		// Gives the background log post about one second before System.exit ends the process. A
		// slower request is cut off.
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		finish();
		System.exit(0);
	}

	/**
	 * Sends the crash report synchronously. It must stay off the main thread because synPost
	 * blocks.
	 */
	private class addSystemErrorThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", doctorAccountNo);
				map.put("content", doctorName + "医生，聊天窗口系统异常退出," + "版本号：" + appVersion);
				WebRequestUtils.getInstance(context).synPost("https://m.clinic.example/gateway/addAppSystemErrorLog.action", map);

			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	private void bindPhoneNum() {
		if (UtilString.isBlank(callNum)) {
			Toast.makeText(context, "未指定通话手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		showLoadingDialog();
		new bindXPhoneThread().start();
	}

	private void saveCallNum() {
		if (UtilString.isBlank(callNum)) {
			return;
		}
		// The stored number is keyed per doctor account, so several doctors on one device keep
		// separate numbers.
		sharedata.edit().putString("phone_call_num_" + doctorAccountNo, callNum).commit();
	}

	private void saveHideSecretTips() {
		// The key includes both the doctor account and the secret number, so the tip is hidden per
		// number. If secretNum is null, the key ends in "null".
		sharedata.edit().putString("phone_call_secret_tips_" + doctorAccountNo + "_" + secretNum, "N").commit();
	}

	/**
	 * Returns true only when some SIM line number contains callNum as a substring. For example, a
	 * line "+8613800000000" matches a stored "13800000000", which allows for a country prefix.
	 */
	private boolean callNumInSims() {
		if (UtilString.isBlank(callNum)) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= 23) {
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				//通过系统方法获取本地可用手机号码
				try {
					TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
					if (tm != null) {
						List<PhoneAccountHandle> list = tm.getCallCapablePhoneAccounts();
						for (PhoneAccountHandle handle : list) {
							String line1Number = tm.getLine1Number(handle);
							if (UtilString.isNotBlank(line1Number)) {
								if (line1Number.indexOf(callNum) >= 0) {
									return true;
								}
							}
						}
					}
				} catch (Exception e) {
					//获取手机号码异常
				}
			} else {
				// This requests permission but still returns false, so the caller falls through to
				// the number choice.
				requestPhonePermission();
			}
		}
		return false;
	}


	/**
	 * On an ACK with data, it opens the add-remind screen with the parsed reminder. Any other
	 * result, including a parse error, falls back to gotoDoctorRemind.
	 */
	private void afterAvailRemindSuccess(String resultJsonStr) {
		try {
			if (UtilString.isNotBlank(resultJsonStr)) {
				JSONObject jb = new JSONObject(resultJsonStr);
				String errorCode = jb.getString("errorCode");
				if (errorCode.equals("ACK")) {
					//获取成功，跳转的具体页面根据页面展示数据决定
					DoctorRemind doctorRemind = new Gson().fromJson(jb.getJSONObject("data").toString(), DoctorRemind.class);
					Intent intent = new Intent();
					intent.putExtra("doctorRemind", doctorRemind);
					intent.setClass(context, DoctorRemindAddActivity.class);
					startActivity(intent);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is reached on a blank response, a non-ACK code or an exception.
		gotoDoctorRemind();
	}

	private void afterGetPhoneNum(String resultJsonStr) {
		try {
			// getString throws if errorCode or errorMsg is missing, and that lands in the
			// JSONException handler.
			if (TextUtils.isEmpty(resultJsonStr)) return;
			JSONObject jb = new JSONObject(resultJsonStr);
			String errorCode = jb.getString("errorCode");
			String errorMsg = jb.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				String result = jb.getString("result");
				if (UtilString.isBlank(result)) {
					return;
				}
				// The number is saved only after the server returns a call target, so a failed
				// bind does not keep an unconfirmed number.
				saveCallNum();
				ScreenUtil.call(context, callNum, result);
				//监听通话状态
				PhoneStateListener listener = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(int state, String incomingNumber) {
						super.onCallStateChanged(state, incomingNumber);
						switch (state) {
						// 2 and 0 are TelephonyManager.CALL_STATE_OFFHOOK and CALL_STATE_IDLE.
						case 2:
							System.out.println("接听");
							break;
						case 0:
							System.out.println("挂断");
							break;
						}
					}
				};
				TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// A new listener is registered on every successful bind, and none is ever
				// unregistered here.
				manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			} else {
				showPopupTips(errorMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any failure leaves detailId blank, and the flow then goes to the intro screen instead of an
	 * order.
	 */
	private void afterCheckAvailVedioOrder(String resultJsonStr) {
		String vedioOrderNo = "";
		String detailId = "";
		if (UtilString.isNotBlank(resultJsonStr)) {
			try {
				JSONObject jb = new JSONObject(resultJsonStr);
				if (jb.has("detailId")) {
					detailId = jb.getString("detailId");
				}
				if (jb.has("orderNo")) {
					vedioOrderNo = jb.getString("orderNo");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With no available order, the intro screen is opened carrying the current vedioModel,
		// which may be null.
		if (UtilString.isBlank(detailId)) {
			Intent intent = new Intent();
			intent.setClass(context, VedioCallIntroActivity.class);
			intent.putExtra("patientAccountNo", identify);
			intent.putExtra("vedioModel", vedioModel);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setClass(context, VedioOrderDetailActivity.class);
			intent.putExtra("orderNo", vedioOrderNo);
			intent.putExtra("detailId", detailId);
			startActivity(intent);
		}
	}


	/**
	 * Set by the video/voice type choice, and passed on to the call screens.
	 */
	private Integer vedioModel;

	/**
	 * The caller's requestCode lets onActivityResult tell which action the type choice was for.
	 */
	private void showVedioTypeSelect(int requestCode) {
		Intent intent = new Intent();
		ArrayList<OptionVO> options = new ArrayList<>();
		options.add(new OptionVO("视频通话", "vedio"));
		options.add(new OptionVO("语音通话", "voice"));
		intent.putExtra("options", options);
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * 检查医生与患者之间是否有可用的视频预约
	 */
	private class checkAvailVedioOrderThread extends Thread {

		@Override
		public void run() {
			// The result is always posted as message 117, even on failure, and the empty string
			// then means the request failed.
			super.run();
			String resultStr = "";
			try {
				Map<String, String> param = new HashMap<>();
				param.put("fromAccountType", "doctor");
				param.put("fromAccountNo", doctorAccountNo);
				param.put("patientAccountNo", identify);
				resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/checkDoctorPatientVedioOrder.action", param);
				Log.e("检查音视频", resultStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			android.os.Message msg = handler.obtainMessage(117);
			Bundle data = msg.getData();
			data.putString("resultJsonStr", resultStr);
			handler.sendMessage(msg);
		}

	}

	private void afterLoadChatInfoSuccess(String resultJsonStr) {
		try {
			if (TextUtils.isEmpty(resultJsonStr)) return;
			JSONObject jb = new JSONObject(resultJsonStr);
			String errorCode = jb.getString("errorCode");
			String errorMsg = jb.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				Long roomId = jb.getLong("chatId");
				//订单时间
				String startTime = jb.getString("startTime");
				String endTime = jb.getString("endTime");
				String userSign = jb.getString("userSign");
				String toUserName = jb.getString("toUserName");
				String toUserPic = jb.getString("toUserPic");
				// getInt throws when the key is missing, so the null checks below never trigger.
				Integer doctorJoined = jb.getInt("doctorJoined");
				Integer patientJoined = jb.getInt("patientJoined");
				String detailId = jb.getString("detailId");
				// orderNo is optional. If it is absent, the value from an earlier response is
				// kept.
				if (jb.has("orderNo")) {
					orderNo = jb.getString("orderNo");
				}
				//启动会话聊天
				Intent intent = new Intent();
				intent.setClass(context, VedioCallActivity.class);
				intent.putExtra("patientAccountNo", identify);
				intent.putExtra("orderNo", orderNo);
				intent.putExtra("orderType", "vedioWorkTime");
				intent.putExtra("roomId", roomId.intValue());
				intent.putExtra("startTime", startTime);
				intent.putExtra("endTime", endTime);
				intent.putExtra("userSign", userSign);
				intent.putExtra("doctorJoined", doctorJoined == null ? 0 : doctorJoined.intValue());
				intent.putExtra("patientJoined", patientJoined == null ? 0 : patientJoined.intValue());
				intent.putExtra("toUserName", toUserName);
				intent.putExtra("toUserPic", toUserPic);
				intent.putExtra("detailId", detailId);
				intent.putExtra("vedioModel", vedioModel);
				// A blank toAccountType defaults to "patient".
				intent.putExtra("toAccountType", (UtilString.isBlank(toAccountType) ? "patient" : toAccountType));
				startActivity(intent);
				return;
			} else {
				showPopupTips(errorMsg);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showPopupTips(String msg) {
		if (UtilString.isBlank(msg)) {
			return;
		}
		// 弹窗提醒
		forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_confirm_btn:
					forceDialog.dismiss();
					return;
				}
			}
		});
		forceDialog.show();
	}

	private void afterCheckCallInSuccess(String resultJsonStr) {
		try {
			if (TextUtils.isEmpty(resultJsonStr)) return;
			JSONObject jb = new JSONObject(resultJsonStr);
			String errorCode = jb.getString("errorCode");
			String errorMsg = jb.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				if (jb.has("voiceOrderNo")) {
					//语音呼入
					String voiceOrderNo = jb.getString("voiceOrderNo");
					// This local shadows the doctorAccountNo field, so the field is not changed.
					String doctorAccountNo = jb.getString("doctorAccountNo");
					String voiceCloseBy = jb.getString("voiceCloseBy");
					// A non-blank voiceCloseBy means the call has already been closed, so no
					// accept screen opens.
					if (UtilString.isBlank(voiceCloseBy)) {
						Intent intent = new Intent(ChatActivity.this, VedioCallAcceptActivity.class);
						intent.putExtra("orderNo", voiceOrderNo);
						intent.putExtra("doctorAccountNo", doctorAccountNo);
						// Voice call-in always uses vedioModel 0. The video branch uses -1 when
						// the model is absent.
						intent.putExtra("vedioModel", 0);
						startActivity(intent);
					}
				} else if (jb.has("vedioDetailId")) {
					String vedioDetailId = jb.getString("vedioDetailId");
					String vedioOrderNo = jb.getString("vedioOrderNo");
					String vedioDoctorAccountNo = jb.getString("vedioDoctorAccountNo");
					String vedioCloseBy = jb.getString("vedioCloseBy");
					Integer vedioModel = -1;
					if (jb.has("vedioModel")) {
						vedioModel = jb.getInt("vedioModel");
					}
					// A non-blank close marker means the session has ended, so nothing is shown.
					if (UtilString.isBlank(vedioCloseBy)) {
						Intent intent = new Intent(ChatActivity.this, VedioCallAcceptActivity.class);
						intent.putExtra("orderNo", vedioOrderNo);
						intent.putExtra("detailId", vedioDetailId == null ? "" : vedioDetailId);
						intent.putExtra("doctorAccountNo", vedioDoctorAccountNo);
						intent.putExtra("vedioModel", vedioModel == null ? -1 : vedioModel.intValue());
						startActivity(intent);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void afterLoadVoiceInfoSuccess(String resultJsonStr) {
		try {
			if (TextUtils.isEmpty(resultJsonStr)) return;
			JSONObject jb = new JSONObject(resultJsonStr);
			String errorCode = jb.getString("errorCode");
			String errorMsg = jb.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				Long roomId = jb.getLong("chatId");
				//订单时间
				String startTime = jb.getString("startTime");
				String endTime = jb.getString("endTime");
				String userSign = jb.getString("userSign");
				Integer doctorJoined = jb.getInt("doctorJoined");
				Integer patientJoined = jb.getInt("patientJoined");
				String toUserName = jb.getString("toUserName");
				String toUserPic = jb.getString("toUserPic");
				// Unlike the video path, orderNo is required here, and getString throws if it is
				// missing.
				orderNo = jb.getString("orderNo");
				//启动视频聊天
				Intent intent = new Intent();
				intent.setClass(context, VedioCallActivity.class);
				intent.putExtra("patientAccountNo", patientAccountNo);
				intent.putExtra("orderNo", orderNo);
				intent.putExtra("orderType", "voiceComm");
				intent.putExtra("roomId", roomId.intValue());
				intent.putExtra("startTime", startTime);
				intent.putExtra("endTime", endTime);
				intent.putExtra("userSign", userSign);
				intent.putExtra("doctorJoined", doctorJoined == null ? 0 : doctorJoined.intValue());
				intent.putExtra("patientJoined", patientJoined == null ? 0 : patientJoined.intValue());
				intent.putExtra("toUserName", toUserName);
				intent.putExtra("toUserPic", toUserPic);
				// Voice sessions always target a doctor account, and they pass the
				// patientAccountNo field rather than identify.
				intent.putExtra("toAccountType", "doctor");
				startActivity(intent);
				return;
			} else {
				showPopupTips(errorMsg);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	private String secretNum;

	/**
	 * 显示loading界面
	 */
	public void showLoadingDialog() {
		// The loading dialog is created lazily on first use and reused after that.
		if (loadingDialog == null) {
			loadingDialog = new DialogLoading(context);
		}
		if (loadingDialog != null) {
			loadingDialog.show();
		}
	}

	/**
	 * 关闭loading界面
	 */
	public void hideLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
}
