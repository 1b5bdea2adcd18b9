/*
 * Holds the single Application object, which onCreate stores so other code can reach it through
 * getInstance and getContext. A lifecycle callback counts started activities to answer
 * isForeground. Helpers read the logged-in account from the "data" preferences (key loginname) to
 * load the cached Doctor and to tag device uploads. Other helpers build image URLs and cache paths
 * under the app files folder, and gotoActivity maps a push message type to the screen that opens
 * for it.
 */
package com.cyvonor.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvonor.doctor.activity.BalanceV2Activity;
import com.cyvonor.doctor.activity.CaseShareDetailActivity;
import com.cyvonor.doctor.activity.ChatActivity;
import com.cyvonor.doctor.activity.CommentsActivity;
import com.cyvonor.doctor.activity.IndexActivity;
import com.cyvonor.doctor.activity.MedicalServiceDetailActivity;
import com.cyvonor.doctor.activity.MyPointsActivity;
import com.cyvonor.doctor.activity.PrescribeHistoryDetailActivity;
import com.cyvonor.doctor.activity.PushMessageListActivity;
import com.cyvonor.doctor.activity.WebViewActivity;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.tencent.mid.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: keeps the app context, the storage folders, the pending incoming-call info,
 * whether a screen is in the foreground, and routes push messages to their screens.
 */
public class MyApplication extends Application {

	private static MyApplication instance;
	private static final String IMAGE_HOST = "https://image.clinic.example";
	private String callInfo;
	/**
	 * Goes up on every onActivityStarted and down on onActivityStopped, so it stays above zero
	 * while any activity is visible.
	 */
	private int startedActivities;

	public static MyApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getContext dereferences instance, so it works only after this assignment.
		instance = this;
		com.cyvonor.util.BackendSetting.install();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity activity) { startedActivities++; }
			public void onActivityStopped(Activity activity) { startedActivities--; }
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	/** Post-login set-up: the IM SDK is ready once it has been initialised. */
	public void init() {
		initImsdk(this, 3);
	}

	public boolean initImsdk(Context context, int logLevel) {
		return com.tencent.imsdk.v2.V2TIMManager.getInstance().initSDK(context, 1400000000, null);
	}

	public boolean isForeground() {
		return startedActivities > 0;
	}

	public String getCallInfo() {
		return callInfo;
	}

	public void setCallInfo(String callInfo) {
		this.callInfo = callInfo;
	}

	/** A server path (no "http" in it) becomes a full URL on the image host. */
	public String parseAnanUrl(String path) {
		// Empty and absolute URLs come back unchanged, with null turned into "". A slash is added
		// only when it is missing, so "a/b.jpg" and "/a/b.jpg" both become IMAGE_HOST +
		// "/a/b.jpg".
		if (Util.isEmpty(path) || path.startsWith("http")) {
			return path == null ? "" : path;
		}
		return IMAGE_HOST + (path.startsWith("/") ? "" : "/") + path;
	}

	public String getFileFolder() {
		// getExternalFilesDir can return null, and then the internal files folder is used instead.
		File folder = getExternalFilesDir(null);
		return (folder != null ? folder : getFilesDir()).getAbsolutePath();
	}

	public String getFileFolder(String sub) {
		// sub is appended as it is, so it must start with a separator; mkdirs creates any missing
		// parents, and its result is not checked.
		File folder = new File(getFileFolder() + sub);
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/** Local cache path of an image URL, in subFolder of the image cache. */
	public String genImageFilePath(String url, String subFolder) {
		// Every character other than a letter, digit, dot, underscore or hyphen becomes an
		// underscore. The hex hash prefix keeps names apart when sanitising makes two URLs equal,
		// e.g. "a?b" and "a&b" both become "a_b".
		String name = Integer.toHexString(url.hashCode()) + "_" + url.replaceAll("[^A-Za-z0-9._-]", "_");
		// A long name keeps its last 120 characters; this drops the hash prefix but keeps the file
		// extension.
		if (name.length() > 120) {
			name = name.substring(name.length() - 120);
		}
		return getFileFolder("/.anan/image/" + subFolder) + "/" + name;
	}

	public Doctor getDoctor() {
		String accountNo = getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", "");
		// The Doctor JSON is stored per account under "doctor" plus the login name; an empty value
		// gives null.
		String json = getSharedPreferences("data", Context.MODE_PRIVATE).getString("doctor" + accountNo, "");
		return Util.isEmpty(json) ? null : new Gson().fromJson(json, Doctor.class);
	}

	public int getKljAvail() {
		Doctor doctor = getDoctor();
		// Returns 0 when no doctor is cached or its value is null.
		return doctor == null || doctor.getKljAvail() == null ? 0 : doctor.getKljAvail();
	}

	public void refreshBadageNum(boolean vibrate) {
		// Always passes 0 as the badge count.
		com.tencent.qcloud.timchat.utils.HUAWEIHmsMessageService.updateBadge(this, 0);
	}

	/** New-message notifications: PushUtil always shows them while the app runs. */
	public void setNotificationOn() {
	}

	/** Hands the push token to the IM SDK's offline push (no push service here). */
	public void registerTokenToIMSdK(long businessId, String token) {
	}

	/** Uploads the push token of this device, as IndexActivity does. */
	public void submitDevice(String token, String vendor) {
		// Posted asynchronously with a null callback, so the reply is not read; vendor is sent as
		// roleType.
		Map<String, String> param = new HashMap<String, String>();
		param.put("roleType", vendor);
		param.put("fromAccountType", "doctor");
		param.put("deviceType", "android");
		param.put("fromAccountNo", getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", ""));
		param.put("deviceToken", token);
		WebRequestUtils.getInstance(this).asynPost("https://m.host.example/gateway/addDevice.action", param, null);
	}

	/** Opens the screen of a push message: its page, or the screen of its type, else the message centre. */
	public void gotoActivity(Context context, String messageType, String messageObjectId, String messageUrl, boolean fromPush) {
		Intent intent = new Intent();
		// A message URL takes priority over the message type.
		if (!Util.isEmpty(messageUrl)) {
			intent.setClass(context, WebViewActivity.class);
			intent.putExtra("pageUrl", messageUrl);
		} else if ("consultation".equals(messageType) || "auditDraft".equals(messageType)) {
			intent.setClass(context, ChatActivity.class);
			intent.putExtra("identify", messageObjectId);
			intent.putExtra("type", 1);
			intent.putExtra("toAccountType", "");
		} else if ("comment".equals(messageType)) {
			intent.setClass(context, CommentsActivity.class);
		} else if ("withdraw".equals(messageType) || "reward".equals(messageType)) {
			intent.setClass(context, BalanceV2Activity.class);
			// Both types open the balance screen; nextStep selects which detail page it shows.
			intent.putExtra("nextStep", "withdraw".equals(messageType) ? "WithdrawDetail" : "BalanceDetail");
		} else if ("medicalService".equals(messageType)) {
			intent.setClass(context, MedicalServiceDetailActivity.class);
			intent.putExtra("orderNo", messageObjectId);
		} else if ("prescription".equals(messageType)) {
			intent.setClass(context, PrescribeHistoryDetailActivity.class);
			intent.putExtra("prescriptionId", messageObjectId);
		} else if ("caseShare".equals(messageType)) {
			intent.setClass(context, CaseShareDetailActivity.class);
			intent.putExtra("caseId", messageObjectId);
		} else if ("doctorPoints".equals(messageType)) {
			intent.setClass(context, MyPointsActivity.class);
		} else {
			// An unknown type opens the home screen when it comes from a push, and the message
			// list otherwise.
			intent.setClass(context, fromPush ? IndexActivity.class : PushMessageListActivity.class);
		}
		if (fromPush) {
			// When the context is not an activity, startActivity needs FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
