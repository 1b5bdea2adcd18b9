/*
 * Shows the logged-in account's push messages in a paged pull-to-refresh list and routes a tapped
 * message to a screen chosen by its message type. Worker threads post form requests to the gateway
 * and hand the raw responses to MyHandler. MyHandler was created on the main thread, so it parses
 * and renders there. Page data lives in detailList, which MsgAdapter shares, so every change is
 * followed by notifyDataSetChanged. Clearing takes two steps: a bottom-sheet confirmation returns
 * through onActivityResult with request code 11, and then ClearPushMessageThread makes the server
 * call whose reply comes back as handler message 5.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.MsgAdapter;
import com.cyvonor.doctor.service.UpdateVersionService;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.PushMessage;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageListActivity extends BaseActivity {
	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backTV;

	private Intent intent;
	/**
	 * Set from each ACK page response and 0 until the first one arrives, so a pull-up before then
	 * issues no request and only stops the refresh indicator.
	 */
	private int totalPages = 0;
	/**
	 * Receives what codes 1 to 5 from the worker threads and from the delayed pull-up runnable.
	 */
	private PushMessageListActivity.MyHandler handler;
	private Context context;
	private MsgAdapter mAdapter;
	private List<PushMessage> detailList;

	/**
	 * One-based page sent to the gateway. Pull-down resets it to 1 and pull-up increments it
	 * before comparing with totalPages. afterGetDataSuccess clears the list only when it is 1.
	 */
	private int pageNumber = 1;
	private int pageSize;
	/**
	 * Set true just before a fetch thread starts and false by the worker threads once their
	 * request returns; it is read only by the guard at the end of onCreate.
	 */
	private boolean isLoading;
	private SharedPreferences sharedata;
	/**
	 * Login name from the "data" preferences, or "" when absent. It is sent as fromAccountNo in
	 * every request and also forms the assistant-flag key.
	 */
	private String accountNo;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	@ViewInject(id = R.id.tv_title)
	private TextView pageTitleTV;
	@ViewInject(click = "click", id = R.id.rl_clear)
	private RelativeLayout clearRL;
	// 升级提示对话框
	private DialogSelect installDialog;
	private ImageView backIV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_push_message_list);
		intent = getIntent();
		context = this;

		handler = new PushMessageListActivity.MyHandler(this);

		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		pageNumber = 1;
		pageSize = 20;
		isLoading = false;
		mListView = findViewById(R.id.listview);
		detailList = new ArrayList<PushMessage>();
		// The adapter holds the same list object, so clearing or adding to detailList followed by
		// notifyDataSetChanged is what updates the rows.
		mAdapter = new MsgAdapter(context, detailList, 1);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the pull-to-refresh header shifts item positions by one
				if (detailList != null && detailList.size() > 0)
					position = position - 1;

				// Accounts whose stored flag under "user_is_assistant_<accountNo>" is 1 get no
				// navigation when they tap a message.
				Integer isAssistant = sharedata.getInt("user_is_assistant_" + accountNo, 0);
				if (isAssistant != null && isAssistant == 1) {
					return;
				}
				PushMessage pushMessage = detailList.get(position);
				if (pushMessage != null) {
					// Any exception, such as a JSONException from a missing ext key, is caught
					// below, and the tap then does nothing.
					try {
						String messageType = pushMessage.getMessageType();
						// Turning null into "" keeps the equals chain from throwing; no branch
						// matches the empty type.
						if (messageType == null)
							messageType = "";
						JSONObject ext = pushMessage.getExt();
						String objectId = pushMessage.getObjectId();
						// Most branches retarget the intent field that getIntent() returned with
						// setClass, so extras put on it here stay on that same object for later
						// taps.
						if (messageType.equals("addFriendRequest")) {
							intent.setClass(PushMessageListActivity.this, DoctorInviteRecordDetailActivity.class);
							intent.putExtra("content", pushMessage.getContent());
							intent.putExtra("fromAccountNo", pushMessage.getExt().getString("doctorAccountNo"));
							intent.putExtra("inviteId", objectId);
							startActivity(intent);
						} else if (messageType.equals("comment")) {

							intent.setClass(PushMessageListActivity.this, CommentsActivity.class);
							startActivity(intent);
						} else if (messageType.equals("drugShortage")) {
							intent.setClass(PushMessageListActivity.this, PartnerDrugListActivity.class);
							startActivity(intent);
						} else if (messageType.equals("express")) {
							intent.setClass(PushMessageListActivity.this, WebViewActivity.class);
							intent.putExtra("pageUrl", "https://m.clinic-app.example/et/" + objectId);
							intent.putExtra("needShare", false);
							intent.putExtra("title", "快递查询");
							startActivity(intent);
						} else if (messageType.equals("withdraw")) {
							intent.setClass(PushMessageListActivity.this, BalanceV2Activity.class);
							intent.putExtra("nextStep", "WithdrawDetail");
							startActivity(intent);

						} else if (messageType.equals("reward")) {
							intent.setClass(PushMessageListActivity.this, BalanceV2Activity.class);
							intent.putExtra("nextStep", "BalanceDetail");
							startActivity(intent);
						}
						else if (messageType.equals("consultation")) {
							// Consultation and draft-audit messages build a fresh Intent that
							// shadows the field, opening ChatActivity with objectId as the
							// identify extra and type 1.
							Intent intent = new Intent(context, ChatActivity.class);
							intent.putExtra("identify", objectId);
							intent.putExtra("type", 1);
							intent.putExtra("toAccountType", "");
							context.startActivity(intent);
						}
						else if (messageType.equals("auditDraft")) {
							Intent intent = new Intent(context, ChatActivity.class);
							intent.putExtra("identify", objectId);
							intent.putExtra("type", 1);
							intent.putExtra("toAccountType", "");
							context.startActivity(intent);
						}
						 else if (messageType.equals("medicalService")) {
						 // Only this branch checks for orderNo first. The phone-call and video
						 // branches below read their ext keys directly, so a missing key throws
						 // and is caught.
						 if (ext != null && ext.has("orderNo")) {
						 intent.setClass(PushMessageListActivity.this,
						 MedicalServiceDetailActivity.class);
						 intent.putExtra("orderNo", ext.getString("orderNo"));
						 startActivity(intent);
						 }
						 } else if
						 (messageType.equals("prescription")) {
							 intent.setClass(PushMessageListActivity.this, PrescribeHistoryDetailActivity.class);
							intent.putExtra("prescriptionId", objectId);
							startActivity(intent);
						 }else if (messageType.equals("caseShare")) {
							intent.setClass(PushMessageListActivity.this, CaseShareDetailActivity.class);
							 intent.putExtra("caseId", objectId);
							 startActivity(intent);
						 } else if
						 (messageType.equals("consultPhoneCall")) {
						 intent.setClass(PushMessageListActivity.this,
						 PhoneCallOrderDetailActivity.class);
						 intent.putExtra("orderNo", ext.getString("orderNo"));
						 startActivity(intent);
						 } else if
						 (messageType.equals("vedioWorkTime")) {
						 intent.setClass(PushMessageListActivity.this,
						 VedioOrderDetailActivity.class);
						 intent.putExtra("orderNo", ext.getString("orderNo"));
						 intent.putExtra("detailId", ext.getString("detailId"));
						 context.startActivity(intent);
						 } else if
						 (messageType.equals("guahaoOrdered")) {
						 intent.setClass(PushMessageListActivity.this,
						 AppointmentActivity.class);
						 context.startActivity(intent);
						 } else if
						 (messageType.equals("doctorChat")) {
						 intent.setClass(PushMessageListActivity.this,
						 DoctorChatActivity.class);
						 startActivity(intent);
						 }	else if
						 (messageType.equals("doctorPoints")) {
						 intent.setClass(PushMessageListActivity.this,
								 MyPointsActivity.class);
						 startActivity(intent);
						 }
						 else if
						 (messageType.equals("drug")) {
							// A fresh Intent opens the drug instruction screen with hideOpt "yes"
							// and fromPage "store".
							Intent intent = new Intent();
							intent.setClass(PushMessageListActivity.this, DrugInstructionActivity.class);
							intent.putExtra("drugId", objectId);
							intent.putExtra("hideOpt", "yes");
							intent.putExtra("fromPage", "store");
							startActivity(intent);
						 } else
						 if(messageType.equals("CommonPushMsg"))
						 {
						 }
							

					} catch (Exception e) {

					}
				}
			}
		});
		// BOTH enables pull-down to reload page one and pull-up to load the next page.
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pageNumber = 1;
				isLoading = true;
				// The list is emptied before the request so stale rows disappear at once;
				// afterGetDataSuccess clears it again for page 1 when the reply arrives.
				detailList.clear();
				mAdapter.notifyDataSetChanged();
				new GetDoctorFriendsThread().start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载", "上拉加载");
				pageNumber = pageNumber + 1;
				// Example: with totalPages 3 and pageNumber already 3, the increment gives 4 > 3,
				// so no request is sent and message 4 stops the indicator after one second;
				// pageNumber stays at 4.
				if (pageNumber <= totalPages) {
					isLoading = true;
					new GetDoctorFriendsThread().start();
				} else {
					mListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(4);
						}
					}, 1000);
				}
			}
		});
		// The first load happens only with a network connection. The same condition also starts
		// the call that marks messages read on the server; without a network the list stays empty
		// until a pull-down.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {
			isLoading = true;
			new GetDoctorFriendsThread().start();
			new UpdatePushMessageReadFlagThread().start();
		}
	}

	// 升级提醒
	private void upgradeRemind() {
		// Confirming dismisses the dialog and starts UpdateVersionService with the download URL;
		// cancelling only dismisses it.
		installDialog = new DialogSelect(context,
				"请升级至新版本查看详情", "", "马上升级", "取消",
				new View.OnClickListener() {
					@Override
					public void onClick(View singleView) {
						switch (singleView.getId()) {
						case R.id.rl_confirm:
							installDialog.dismiss();
							startService(new Intent(PushMessageListActivity.this, UpdateVersionService.class)
									.putExtra("url", "https://m.clinic-app.example/download/android/doctor/AnanDoctor.apk"));
							break;
						case R.id.rl_cancel:
							installDialog.dismiss();
							break;
						default:
							break;
						}
					}
				});
		installDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 27 passes its result up to this activity's caller and finishes. Request
		// code 11 is the clear-confirmation sheet: its returned content must equal the option
		// label from genDrugTypeOptions.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 27:
				setResult(RESULT_OK, data);
				finish();
				break;
			case 11:
				String code = data.getStringExtra("content");
				if (UtilString.isNotBlank(code)) {
					if (code.equals("清空消息记录")) {
						new ClearPushMessageThread().start();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	private void showEmptyRL() {
		emptyRL.setVisibility(View.VISIBLE);
	}

	private void showListView() {
		// Toggles the empty view by list size, refreshes the rows and ends the pull-to-refresh
		// animation; called on the main thread through handler messages.
		synchronized (detailList) {
			if (detailList.size() == 0) {
				emptyRL.setVisibility(View.VISIBLE);
			} else {
				emptyRL.setVisibility(View.GONE);
			}
			mAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}
	}

	/**
	 * Runs on the main thread for message 5. An empty reply returns without feedback. Otherwise an
	 * ACK empties the list, and a toast shows the server's errorMsg, or a fixed failure text when
	 * the JSON lacks errorCode or errorMsg.
	 */
	private void afterGetClearSuccess(String sResultHTML) {
		if (TextUtils.isEmpty(sResultHTML))
			return;
		String errorMsg = "";
		try {
			JSONObject jsonObj = new JSONObject(sResultHTML);
			String errorCode = jsonObj.getString("errorCode");
			errorMsg = jsonObj.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				detailList.clear();
				showListView();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorMsg = "消息记录清空失败";
		}
		Message msg = handler.obtainMessage(3);
		Bundle bundle = msg.getData();
		bundle.putString("errorMsg", errorMsg);
		handler.sendMessage(msg);
	}

	/**
	 * Runs on the main thread for message 1. An empty reply only stops the refresh indicator. A
	 * non-ACK code or unparsable JSON stops it and toasts a fixed failure text through message 3.
	 */
	private void afterGetDataSuccess(String sResultHTML) {
		if (TextUtils.isEmpty(sResultHTML)) {
			closeLoadingRL();
			return;
		}
		try {
			JSONObject jsonObj = new JSONObject(sResultHTML);
			String errorCode = jsonObj.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				// Page one replaces the list; later pages are appended to it.
				totalPages = jsonObj.getInt("totalPages");
				if (pageNumber == 1)
					detailList.clear();
				JSONArray pushArr = jsonObj.getJSONArray("pushMessages");
				if (pushArr != null && pushArr.length() > 0) {
					for (int i = 0; i < pushArr.length(); i++) {
						try {
							JSONObject itemObj = pushArr.getJSONObject(i);
							// Each item is mapped by Gson, and its ext object is attached
							// separately from the raw JSON. A bad item is skipped without dropping
							// the rest of the page.
							PushMessage item = new Gson().fromJson(itemObj.toString(), PushMessage.class);
							if (itemObj.has("ext"))
								item.setExt(itemObj.getJSONObject("ext"));

							detailList.add(item);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
				mAdapter.notifyDataSetChanged();
				showListView();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		closeLoadingRL();
		Message msg1 = handler.obtainMessage(3);
		Bundle bundle1 = msg1.getData();
		bundle1.putString("errorMsg", "获取数据失败");
		handler.sendMessage(msg1);
	}

	/**
	 * Holds the activity weakly so queued messages do nothing once it has been collected. Every
	 * message first calls hideLoadingDialog, then dispatches: 1 page reply, 2 empty view, 3 toast
	 * errorMsg, 4 stop refresh, 5 clear reply.
	 */
	static class MyHandler extends Handler {
		WeakReference<PushMessageListActivity> mActivity;

		MyHandler(PushMessageListActivity activity) {
			mActivity = new WeakReference<PushMessageListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final PushMessageListActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			if (theActivity != null)
				theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.afterGetDataSuccess(resultJsonStr);
				break;
			case 2:
				theActivity.showEmptyRL();
				break;
			case 3:
				Bundle bundle = msg.getData();
				Toast.makeText(theActivity, bundle.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 4:
				theActivity.closeLoadingRL();
				break;
			case 5:
				resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.afterGetClearSuccess(resultJsonStr);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads pageNumber and pageSize when it runs, not when it is created. A non-null reply is
	 * forwarded as message 1; a null reply or an exception ends with message 4 so the indicator
	 * stops. isLoading is reset on both paths.
	 */
	private class GetDoctorFriendsThread extends Thread {
		@Override
		public void run() {
			try {
				String requestUrl = "https://m.clinic-app.example/gateway/getPushMessages.action";
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("fromAccountNo", accountNo);
				requestParams.put("pageNumber", "" + pageNumber);
				requestParams.put("pageSize", "" + pageSize);

				String response = WebRequestUtils.getInstance(getApplicationContext())
						.synPost(requestUrl, requestParams);
				isLoading = false;
				if (response != null) {
					Message msg = handler.obtainMessage(1);
					Bundle bundle = msg.getData();
					bundle.putString("resultJsonStr", response);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			handler.sendEmptyMessage(4);
			super.run();
		}
	}

	/**
	 * The reply is ignored and nothing is posted to the handler, so a failed read-flag update has
	 * no visible effect.
	 */
	private class UpdatePushMessageReadFlagThread extends Thread {
		@Override
		public void run() {
			try {
				String requestUrl = "https://m.clinic-app.example/gateway/readPushMessage.action";
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("fromAccountNo", accountNo);
				WebRequestUtils.getInstance(getApplicationContext()).synPost(requestUrl, requestParams);
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Only a non-null reply reaches the handler as message 5; a null reply or an exception posts
	 * nothing, so no toast appears.
	 */
	private class ClearPushMessageThread extends Thread {
		@Override
		public void run() {
			try {
				String requestUrl = "https://m.clinic-app.example/gateway/clearPushMessage.action";
				Map<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("fromAccountNo", accountNo);
				String response = WebRequestUtils.getInstance(getApplicationContext())
						.synPost(requestUrl, requestParams);
				if (response != null) {
					Message msg = handler.obtainMessage(5);
					Bundle bundle = msg.getData();
					bundle.putString("resultJsonStr", response);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Ends only the pull-to-refresh animation; the list and the empty view are left unchanged.
	 */
	private void closeLoadingRL() {
		mListView.onRefreshComplete();
	}

	@Override
	public void onBackPressed() {
		// super finishes this activity; goback then decides whether the app needs a fresh start.
		super.onBackPressed();
		goback();
	}

	private void goback() {
		// When SystemUtils.isExistMainActivity reports no IndexActivity, SplashActivity is started
		// in a new, cleared task with fromSplash set. In either case this activity finishes.
		if (!SystemUtils.isExistMainActivity(context, IndexActivity.class)) {
			Log.e("goback", "isExistMainActivity IndexActivity=false");
			Intent intent = new Intent(this, SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("fromSplash", true);
			startActivity(intent);
		} else {
			Log.e("goback", "isExistMainActivity IndexActivity=true");
		}
		finish();
	}

	/**
	 * Target of the click="click" ViewInject bindings above; ids it does not list are ignored.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.rl_clear:
			showClearConfirmSelect();
			break;
		case R.id.toback:
			goback();
			break;
		case R.id.rl_doctor_invite:
			Intent intent = new Intent();
			intent.setClass(context, DoctorFriendSendTypeActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (installDialog != null)
			installDialog.dismiss();
		super.onDestroy();
	}

	private void showClearConfirmSelect() {
		Intent intent = new Intent();
		intent.putExtra("title", "将删除\"消息盒子\"中的所有消息");
		intent.putExtra("options", genDrugTypeOptions());
		intent.setClass(context, BottomSelectDialogActivity.class);
		// Request code 11 is what onActivityResult matches to start the clear request.
		startActivityForResult(intent, 11);
	}

	/**
	 * Builds a single option whose label doubles as the value compared in onActivityResult, so the
	 * two strings must stay identical.
	 */
	private ArrayList<OptionVO> genDrugTypeOptions() {
		ArrayList<OptionVO> options = new ArrayList<OptionVO>();

		OptionVO opt1 = new OptionVO("清空消息记录", null);
		options.add(opt1);

		return options;
	}
}
