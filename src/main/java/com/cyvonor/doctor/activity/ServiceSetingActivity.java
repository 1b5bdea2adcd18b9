/*
 * Runs the service-settings screen for the logged-in doctor, which links to several sub-screens
 * and holds five on/off switches. onCreate reads cached values from the "data" preferences and
 * draws the switches. Each onResume starts a thread that reads the server values into the
 * activity's fields. Each switch tap flips a field, redraws, and starts a thread that posts the
 * new value. Every thread reports back through MyHandler on the main thread: message 4 saves the
 * fields to preferences and redraws, and message 3 shows a toast with the error.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwitchView;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields are written by the worker threads and then read by the handler on the main
 * thread, so the handler's message 4 is what brings the screen in line with the server.
 */
public class ServiceSetingActivity extends BaseActivity {
	@ViewInject(id = R.id.rl_service_stranger)
	private RelativeLayout serviceStrangerRL;

	/**
	 * Row with the not-disturb times; it is shown only while the not-disturb switch is on.
	 */
	@ViewInject(id = R.id.ll_not_distrub_detail)
	private LinearLayout notDisturbDetailLL;

	/**
	 * The click attribute names click(View) below, so each tap on a view bound this way goes to
	 * that method; renaming the method breaks all of these bindings.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;

	@ViewInject(click = "click", id = R.id.rl_welcome_msg)
	private RelativeLayout welcomeMsgRL;

	@ViewInject(click = "click", id = R.id.rl_intro)
	private RelativeLayout introRL;

	@ViewInject(click = "click", id = R.id.rl_prescribe)
	private RelativeLayout prescribeRL;
	
	@ViewInject(click = "click", id = R.id.rl_quick_reply)
	private RelativeLayout rlQuickReply;
	

	@ViewInject(click = "click", id = R.id.rl_worktime)
	private RelativeLayout worktimeRL;

	@ViewInject(click = "click", id = R.id.rl_voice_comm)
	private RelativeLayout voiceCommRl;

	@ViewInject(click = "click", id = R.id.rl_vedio_comm)
	private RelativeLayout vedioCommRl;

	@ViewInject(click = "click", id = R.id.rl_medical_service)
	private RelativeLayout medicalRl;

	@ViewInject(click = "click", id = R.id.rl_common_pre)
	private RelativeLayout commonPreRL;

	@ViewInject(click = "click", id = R.id.rl_assistant)
	private RelativeLayout assistantRL;

	@ViewInject(click = "click", id = R.id.rl_quick_order)
	private RelativeLayout quickOrderRL;

	/**
	 * Each switch is drawn from the fields by initSwitchView, and a tap on it goes to a case in
	 * click.
	 */
	@ViewInject(click = "click", id = R.id.v_switch_1)
	private SwitchView vSwitch1;
	@ViewInject(click = "click", id = R.id.v_switch_3)
	private SwitchView vSwitch3;
	@ViewInject(click = "click", id = R.id.v_switch_reward)
	private SwitchView rewardSwitch;
	@ViewInject(click = "click", id = R.id.v_switch_stranger)
	private SwitchView strangerSwitch;
	@ViewInject(click = "click", id = R.id.v_switch_not_distrub)
	private SwitchView notDisturbSwitch;

	@ViewInject(id = R.id.tv_start_time)
	private TextView startTimeTV;

	@ViewInject(id = R.id.tv_end_time)
	private TextView endTimeTV;

	@ViewInject(click = "click", id = R.id.rl_consult_setting)
	private
	RelativeLayout llConsultSet;
	/**
	 * The activity itself, stored so the intents and toasts below have a context.
	 */
	private Context context;
	private ServiceSetingActivity.MyHandler handler;

	/**
	 * Holds per-account copies of four settings; each key ends with doctorAccountNo.
	 */
	private SharedPreferences sharedata;
	/**
	 * Is empty when no login name is stored, so the keys then end with an empty suffix.
	 */
	private String doctorAccountNo;
	private String welcomeMsg;
	/**
	 * Drawn state of the transfer switch, worked out again from acceptPatientTransfer in each
	 * initSwitchView call.
	 */
	private boolean switchOpened;

	private boolean notDisturbSwitchOpened;

	/**
	 * True means return visits are open; the server's closeReturnVisit value 1 maps to false.
	 */
	private boolean crvSwitchOpened = true;

	private boolean rewardSwitchOpened;
	private boolean answer;
	/**
	 * Set to 1 or 0 by the not-disturb switch.
	 */
	private Integer notDisturb = 0;
	private Integer acceptPatientTransfer = 0;
	/**
	 * 1 shows the quick-order row; any other value hides it.
	 */
	private Integer availExpertAnswer = 0;
	/**
	 * Both hours stay null until the not-disturb switch is turned off, which sets them to 0.
	 */
	private Integer notDisturbStartHour;
	private Integer notDisturbEndHour;
	private String description;
	/**
	 * 1 means the reward switch is on; this is also the default when nothing is cached.
	 */
	private Integer rewardFreeChat = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initSwitchView uses the bound views, so the layout has to be set before it runs.
		setContentView(R.layout.activity_service_setting);

		context = this;
		handler = new ServiceSetingActivity.MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		// Defaults apply when this account has no cached values: transfer off, reward on, stranger
		// answering off, quick order hidden.
		acceptPatientTransfer = sharedata.getInt("acceptTransferPatientOpen_" + doctorAccountNo, 0);
		rewardFreeChat = sharedata.getInt("rewardFreeChatOpen_" + doctorAccountNo, 1);
		answer = sharedata.getBoolean("strangerPatientOpen_" + doctorAccountNo, false);
		availExpertAnswer = sharedata.getInt("strangerPatientAvail_" + doctorAccountNo, 0);
		// Shows the cached state straight away; the server values replace it later through message
		// 4.
		initSwitchView();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so changes made in the sub-screens opened from click are shown on
		// return.
		new loadDoctorInfoThread().start();
		super.onResume();
	}

	public void click(View view) {
		Intent intent;
		switch (view.getId()) {
		default:
			return;
		case R.id.toback:
			finish();
			return;
		case R.id.rl_welcome_msg:
			intent = new Intent(context, NameEditActivity.class);
			intent.putExtra("welcomeMsg", true);
			intent.putExtra("title","欢迎词");
			// welcomeMsg is still null until the first server load has filled it in.
			intent.putExtra("content", welcomeMsg);
			startActivity(intent);
			return;
		case R.id.rl_intro:
			intent = new Intent(context, AccountEditActivity.class);
			intent.putExtra("fromActivity", "serviceSetting");
			startActivity(intent);
			return;
		case R.id.rl_prescribe:
			intent = new Intent(context, PrescribeSetingActivity.class);
			intent.putExtra("fromPage", "serviceSetting");
			startActivity(intent);
			return;
		case R.id.rl_quick_reply:
			intent = new Intent(context, MessageGroupActivity.class);
			intent.putExtra("fromPage", "serviceSetting");
			startActivity(intent);
			return;
		case R.id.rl_common_pre:
			intent = new Intent(context, CommonPrescriptionListActivity.class);
			startActivity(intent);
			return;
		case R.id.rl_worktime:
			startActivity(new Intent(context, WorkTimeActivity.class));
			return;
		case R.id.rl_consult_setting:
			startActivity(new Intent(context, ConsultSetingActivity.class));
			return;
		case R.id.rl_assistant:
			gotoAddAssistant();
			return;
		case R.id.rl_quick_order:
			startActivity(new Intent(context, QuickOrderSetingActivity.class));
			return;
		case R.id.rl_medical_service:
			intent = new Intent(context, DoctorMedicalServiceActivity.class);
			intent.putExtra("showPage", "medicalService");
			startActivity(intent);
			return;
		case R.id.rl_vedio_comm:
			startActivity(new Intent(context, VedioSettingListActivity.class));
			return;
		case R.id.rl_voice_comm:
			startActivity(new Intent(context, VoiceCommSetingActivity.class));
			return;
		case R.id.v_switch_1:// toggles whether patients may be transferred to this doctor
			// initSwitchView works switchOpened out again from acceptPatientTransfer, so both have
			// to be updated before it runs.
			switchOpened = !switchOpened;
			vSwitch1.setOpened(switchOpened);
			acceptPatientTransfer = switchOpened ? 1 : 0;
			initSwitchView();
			new updateServiceSettingThread().start();
			return;
		case R.id.v_switch_reward:
			// The reward switch uses the same pattern: flip the flag, map it to 1 or 0, redraw,
			// then post the new value.
			rewardSwitchOpened = !rewardSwitchOpened;
			rewardSwitch.setOpened(rewardSwitchOpened);
			if (rewardSwitchOpened)
				rewardFreeChat = 1;
			else
				rewardFreeChat = 0;
			initSwitchView();
			new updateRewardFreeChatThread().start();
			return;
		case R.id.v_switch_stranger:
			// answer is the only state behind this switch; initSwitchView draws it and
			// updateLocalSetting caches it.
			answer = !answer;
			initSwitchView();
			new updateServiceStrangerThread().start();
			return;
		case R.id.v_switch_not_distrub:
			// Turning the switch on only shows the time row and sends nothing. Turning it off sets
			// both hours to 0, so the thread sends only the account number.
			notDisturbSwitchOpened = !notDisturbSwitchOpened;
			notDisturbSwitch.setOpened(notDisturbSwitchOpened);
			if(notDisturbSwitchOpened){
				notDisturb = 1;
				notDisturbDetailLL.setVisibility(View.VISIBLE);
			}else{
				notDisturb = 0;
				notDisturbDetailLL.setVisibility(View.GONE);
				notDisturbStartHour = 0;
				notDisturbEndHour = 0;
				new updateNotDisturbThread().start();
				initSwitchView();
			}
			return;
		case R.id.v_switch_3:
			// Flips the return-visit flag; doctorCloseReturnVisitThread reads it when it builds
			// its request.
			if (crvSwitchOpened) {
				crvSwitchOpened = false;
			} else {
				crvSwitchOpened = true;
			}
			initSwitchView();
			new doctorCloseReturnVisitThread().start();
			return;
		}
	}

	/**
	 * Works out the view state from the fields. For example, acceptPatientTransfer 0 turns the
	 * transfer switch off, rewardFreeChat 1 turns reward on, and availExpertAnswer 0 hides quick
	 * order. The not-disturb switch is not drawn here.
	 */
	private void initSwitchView() {
		if (acceptPatientTransfer == 0) {
			switchOpened = false;
		} else {
			switchOpened = true;
		}
		vSwitch1.setOpened(switchOpened);
		vSwitch3.setOpened(crvSwitchOpened);
		if (rewardFreeChat == 1) {
			rewardSwitchOpened = true;
		} else {
			rewardSwitchOpened = false;
		}
		rewardSwitch.setOpened(rewardSwitchOpened);
		strangerSwitch.setOpened(answer);
		if (availExpertAnswer == 1) {
			quickOrderRL.setVisibility(View.VISIBLE);
		} else {
			quickOrderRL.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches four settings under this account's keys, then redraws. crvSwitchOpened and notDisturb
	 * are not cached, so they come only from their defaults and the server.
	 */
	private void updateLocalSetting() {
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putInt("acceptTransferPatientOpen_" + doctorAccountNo, acceptPatientTransfer);
		editor.putInt("rewardFreeChatOpen_" + doctorAccountNo, rewardFreeChat);
		editor.putBoolean("strangerPatientOpen_" + doctorAccountNo, answer);
		editor.putInt("strangerPatientAvail_" + doctorAccountNo, availExpertAnswer);
		// commit writes synchronously on the main thread, so the cache is saved before the
		// switches are redrawn.
		editor.commit();
		initSwitchView();
	}

	private void gotoAddAssistant() {
		startActivity(new Intent(context, DoctorAssistantSettingActivity.class));
	}

	/**
	 * Holds the activity through a weak reference, so a queued message does not keep a finished
	 * activity alive; if the activity has been collected, the message is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<ServiceSetingActivity> mActivity;

		MyHandler(ServiceSetingActivity activity) {
			mActivity = new WeakReference<ServiceSetingActivity>(activity);
		}

		// what 3: show the error message, what 4: persist and refresh the settings
		@Override
		public void handleMessage(Message msg) {
			ServiceSetingActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Runs for both message kinds, whether or not a loading dialog is showing.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 3:
				String errorMsg = msg.getData().getString("errorMsg");
				Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				theActivity.updateLocalSetting();
				break;
			}
		}
	}

	/**
	 * Fetches the doctor's settings and copies each key that is present into its field; missing
	 * keys leave the current values. It writes the fields from this worker thread and then posts
	 * message 4 so the main thread caches and redraws them.
	 */
	private class loadDoctorInfoThread extends Thread {

		@Override
		public void run() {
			super.run();
			String errorMsg = "";
			try {
				Map params = new HashMap();
				params.put("fromAccountNo", doctorAccountNo);
				String dataResult = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://api.doctor-service.example/gateway/getDoctorInfoV3.action", params);
				if (dataResult != null) {
					try {
						JSONObject resultObj = new JSONObject(dataResult);
						String errorCode = resultObj.getString("errorCode");
						if (errorCode.equals("ACK")) {
							if (resultObj.has("welcomeMsg")) {
								welcomeMsg = resultObj.getString("welcomeMsg");
							}
							if (resultObj.has("acceptPatientTransfer")) {
								acceptPatientTransfer = resultObj.getInt("acceptPatientTransfer");
							}
							if (resultObj.has("description")) {
								description = resultObj.getString("description");
							}
							if (resultObj.has("welcomeMsg")) {
								welcomeMsg = resultObj.getString("welcomeMsg");
							}
							if (resultObj.has("availExpertAnswer")) {
								availExpertAnswer = resultObj.getInt("availExpertAnswer");
							}
							if (resultObj.has("answer")) {
								answer = resultObj.getBoolean("answer");
							}
							if (resultObj.has("rewardFreeChat")) {
								rewardFreeChat = resultObj.getInt("rewardFreeChat");
							}
							// 1 closes return visits (switch off); any other number, such as 0,
							// leaves them open.
							if (resultObj.has("closeReturnVisit")) {
								Integer closeReturnVisit = resultObj.getInt("closeReturnVisit");
								if (closeReturnVisit != null && closeReturnVisit == 1) {
									crvSwitchOpened = false;
								} else {
									crvSwitchOpened = true;
								}
							}
							handler.sendEmptyMessage(4);
						}
						// After a parsed reply the thread returns whatever the errorCode is. Only
						// an ACK reply posts message 4; any other errorCode shows nothing.
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = "网络异常，请稍后再试";
					}

				} else {
					errorMsg = "更新失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			// Reached when the reply is null or cannot be parsed, or when the request throws; the
			// toast then shows one of the fixed messages.
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}

	}

	/**
	 * Posts the not-disturb hours; it has the same reply handling as the other update threads.
	 */
	private class updateNotDisturbThread extends Thread {

		@Override
		public void run() {
			super.run();
			String errorMsg = "";
			try {
				Map params = new HashMap();
				params.put("fromAccountNo", doctorAccountNo);
				// The hours are sent only when both are positive. After the switch is turned off
				// both are 0, so the request carries only fromAccountNo.
				if (notDisturbStartHour > 0 && notDisturbEndHour > 0) {
					params.put("notDisturbStartHour", ""+String.valueOf(notDisturbStartHour));
					params.put("notDisturbEndHour", ""+String.valueOf(notDisturbEndHour));
				}
				String dataResult = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://api.doctor-service.example/gateway/updateDoctorNotDisturb.action", params);
				if (dataResult != null) {
					try {
						JSONObject resultObj = new JSONObject(dataResult);
						String errorCode = resultObj.getString("errorCode");
						// The server's errorMsg is read before the ACK check, so a rejected update
						// shows the server's text. If that key is missing, getString throws and
						// the fixed fallback message is shown instead.
						errorMsg = resultObj.getString("errorMsg");
						if (errorCode.equals("ACK")) {
							handler.sendEmptyMessage(4);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = "网络异常，请稍后再试";
					}

				} else {
					errorMsg = "更新失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}

	}

	/**
	 * Posts the stranger-answer flag as the string "true" or "false" and reports the result
	 * through the handler.
	 */
	private class updateServiceStrangerThread extends Thread {

		@Override
		public void run() {
			super.run();
			String errorMsg = "";
			try {
				Map params = new HashMap();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("answer", answer ? "true" : "false");
				String dataResult = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://api.doctor-service.example/gateway/updateServiceStranger.action", params);
				if (dataResult != null) {
					try {
						JSONObject resultObj = new JSONObject(dataResult);
						String errorCode = resultObj.getString("errorCode");
						errorMsg = resultObj.getString("errorMsg");
						if (errorCode.equals("ACK")) {
							handler.sendEmptyMessage(4);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = "网络异常，请稍后再试";
					}

				} else {
					errorMsg = "更新失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}

	}

	/**
	 * Posts rewardFreeChat as a string, for example "1" when the switch is on.
	 */
	private class updateRewardFreeChatThread extends Thread {

		@Override
		public void run() {
			super.run();
			String errorMsg = "";
			try {
				Map params = new HashMap();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("rewardFreeChat", ""+String.valueOf(rewardFreeChat));
				String dataResult = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://api.doctor-service.example/gateway/updateDoctorRewardFreeChat.action", params);
				if (dataResult != null) {
					try {
						JSONObject resultObj = new JSONObject(dataResult);
						String errorCode = resultObj.getString("errorCode");
						errorMsg = resultObj.getString("errorMsg");
						if (errorCode.equals("ACK")) {
							handler.sendEmptyMessage(4);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = "网络异常，请稍后再试";
					}

				} else {
					errorMsg = "更新失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}

	}

	/**
	 * Posts acceptPatientTransfer as "1" or "0". On ACK, message 4 caches the new value.
	 */
	private class updateServiceSettingThread extends Thread {

		@Override
		public void run() {
			super.run();
			String errorMsg = "";
			try {
				Map params = new HashMap();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("acceptPatientTransfer",
						""+String.valueOf(acceptPatientTransfer));
				String dataResult = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://api.doctor-service.example/gateway/updateAcceptPatientTransfer.action", params);
				if (dataResult != null) {
					try {
						JSONObject resultObj = new JSONObject(dataResult);
						String errorCode = resultObj.getString("errorCode");
						errorMsg = resultObj.getString("errorMsg");
						if (errorCode.equals("ACK")) {
							handler.sendEmptyMessage(4);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = "网络异常，请稍后再试";
					}

				} else {
					errorMsg = "更新失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}

	}

	/**
	 * Posts the return-visit state in reverse of the flag it reads.
	 */
	private class doctorCloseReturnVisitThread extends Thread {

		@Override
		public void run() {
			super.run();
			String errorMsg = "";
			try {
				Map params = new HashMap();
				params.put("fromAccountNo", doctorAccountNo);
				// An open switch sends an empty closeReturnVisit and a closed one sends "1"; the
				// load thread reads 1 back as closed.
				if (crvSwitchOpened) {
					params.put("closeReturnVisit", "");
				} else {
					params.put("closeReturnVisit", "1");
				}
				String dataResult = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://api.doctor-service.example/gateway/doctorCloseReturnVisit.action", params);
				if (dataResult != null) {
					try {
						JSONObject resultObj = new JSONObject(dataResult);
						String errorCode = resultObj.getString("errorCode");
						errorMsg = resultObj.getString("errorMsg");
						if (errorCode.equals("ACK")) {
							handler.sendEmptyMessage(4);
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						errorMsg = "网络异常，请稍后再试";
					}

				} else {
					errorMsg = "更新失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}

	}
}
