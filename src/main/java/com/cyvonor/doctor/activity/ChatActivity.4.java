package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.ChatVO;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogAddChatHours;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogMsgOptV2;
import com.cyvonor.view.DialogRewardChatTimes;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyListView;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.pictureselector.PictureSelectorUtils;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.presenter.ChatPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.CustomMessage;
import com.tencent.qcloud.timchat.model.ImageMessage;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;
import com.tencent.qcloud.timchat.utils.MediaUtil;
import com.tencent.qcloud.ui.ChatInput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView,
		WebRequestUtils.CallBack<java.lang.String>, View.OnClickListener, QCloudFlashRecognizerListener,
		ActivityCompat.OnRequestPermissionsResultCallback {
	private Context context;
	private ChatPresenter presenter;
	protected DialogLoading loadingDialog;
	private MyHandler handler;
	private KickedGroupReceiver kickedGroupReceiver;
	private PatientUpdateTagReceiver patientUpdateTagReceiver;
	private RelativeLayout msConfirmRL;

	private RelativeLayout rlConsultTip;
	private TextView tvChatRemind;
	private LinearLayout chatTitleLL;

	private DialogSelect privacyDialog;
	private DialogMsgOpt forceDialog;
	private DialogMsgOptV2 tipsDialog;
	private DialogAddChatHours startChatDialog;
	private DialogRewardChatTimes chatTimesDialog;
	private RelativeLayout buyDrugRL;

	private SharedPreferences sharedata;
	private IMRevokeMessageBroadcastReceiver imRevokeMessageBroadcastReceiver;
	private VedioCallReceiver vedioCallReceiver;
	private IMReloginSuccessBroadcastReceiver reloginSuccessBroadcastReceiver;
	public class IMRevokeMessageBroadcastReceiver extends BroadcastReceiver {
		private final java.lang.String TAG = "IMRevokeMessageBroadcastReceiver";
		private Context context;

		@Override
		public void onReceive(Context aContext, Intent intent) {
			this.context = aContext;
			java.lang.String msgId = intent.getStringExtra("imMsgId");
			// The revoked message id is passed to the UI handler as message 303 instead of
			// touching the list from the receiver.
			android.os.Message msg = handler.obtainMessage(303);
			Bundle data = msg.getData();
			data.putString("imMsgId", msgId);
			handler.sendMessage(msg);

		}

	}
	//通话邀请
	public class VedioCallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("ChatActivity","通话邀请");
			// When the app is in the background or the screen is off, it is brought to the front
			// before the call screen starts.
			if (MyApplication.getInstance().isForeground() && SystemUtils.isScreenOn(context)) {
				Log.e("ChatActivity","isScreenOn true");
			}else{
				Log.e("ChatActivity","isScreenOn false");
				SystemUtils.setTopApp(context);
			}
			callingExtJson = intent.getStringExtra("extJson");
			startToCallActivity();
		}
	}

	public class IMReloginSuccessBroadcastReceiver extends BroadcastReceiver {
		private final java.lang.String TAG = "IMReloginSuccessBroadcastReceiver";
		private Context context;

		@Override
		public void onReceive(Context aContext, Intent intent) {
			this.context = aContext;
		}

	}

	private class PatientUpdateTagReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			java.lang.String patientAccountNo = intent.getStringExtra("patientAccountNo");
			//当前会话的患者信息有更新时刷新标题
			if (UtilString.isNotBlank(patientAccountNo) && (patientAccountNo.equals(identify)
					|| chatvo != null && chatvo.getFromAccountNo().equals(patientAccountNo))) {
				patient = getPatient();
				if (patient == null) {
					return;
				}
				initPageTitle();
			}
		}
	}

	private class KickedGroupReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			java.lang.String kickGroupNo = intent.getStringExtra("kickGroupNo");
			//被移出当前群时关闭页面
			if (UtilString.isNotBlank(kickGroupNo) && groupNo != null && kickGroupNo.equals(groupNo)) {
				finish();
			}
		}
	}

	private int type;

	private MyListView listView;
	private ScrollView scrollView;
	private ChatInput input;
	private List<Message> messageList = new ArrayList<>();
	private ChatAdapter adapter;
	private ChatVO chatvo;	//单聊、群聊的C端信息
	private java.lang.String doctorAccountNo;	//当前医生信息
	private boolean mFirstIn = false;
	private Map<java.lang.String, java.lang.String> msgMap = new HashMap<>();
	private Integer chatTimes;
	private Integer chatRemainTimes;
	private boolean firstShow;
	private boolean showMedicalService;
	private java.lang.String groupType;	// "assistant" 表示小助手

	private java.lang.String toAccountType;
	private java.lang.String quoteType;
	private Runnable resetTitle;


	private void initConsultTipView() {
		//付费咨询相关
		initPaidStatusView();
		// A chatTimes of null or -1 means no message limit; a negative remaining count also hides
		// the reminder.
		if (chatTimes != null && chatTimes != -1) {	//有咨询次数封顶
			tvChatRemind.setVisibility(View.VISIBLE);
			if (chatRemainTimes < 0) {
				tvChatRemind.setVisibility(View.GONE);
			} else {
				tvChatRemind.setText("剩余" + chatRemainTimes + "条");
			}
		} else {
			tvChatRemind.setVisibility(View.GONE);
		}
		//前置付费咨询：医生不需要付费提示
		if (toAccountType != null && toAccountType.equals("doctor")) {
			rlConsultTip.setVisibility(View.GONE);
			msConfirmRL.setVisibility(View.GONE);
			buyDrugRL.setVisibility(View.GONE);
		} else {
			if (chatvo != null && chatvo.getMedicalServiceNum() != null
					&& chatvo.getMedicalServiceNum() > 0 && !UtilString.isBlank(chatvo.getLatestMsOrderNo())) {
				showMedicalService = true;
			}
			//群聊不显示咨询提示条
			if (UtilString.isNotBlank(groupType)) {
				rlConsultTip.setVisibility(View.GONE);
				// Inside the blank-checked branch groupType is never null; only the "assistant"
				// group keeps the confirm bar.
				if (groupType == null || !groupType.equals("assistant")) {
					msConfirmRL.setVisibility(View.GONE);
				}
			} else {
				// The stored doctor price setting is a JSON array; a non-empty returnVisitPrice
				// item hides the paid-consult tip, and an empty or missing one shows it and hides
				// the other two bars.
				java.lang.String temp = sharedata.getString("consultPricePre_" + doctorAccountNo, "");
				java.lang.String returnVisitPrice = parseReturnVisitPrice(temp);
				if (!Util.isEmpty(returnVisitPrice)) {
					rlConsultTip.setVisibility(View.GONE);
				} else {
					rlConsultTip.setVisibility(View.VISIBLE);
					msConfirmRL.setVisibility(View.GONE);
					buyDrugRL.setVisibility(View.GONE);
				}
			}
		}
	}

	private java.lang.String parseReturnVisitPrice(java.lang.String json) {
		if (Util.isEmpty(json)) {
			return "";
		}
		try {
			JSONArray jsonArray = new JSONArray(json);
			if (jsonArray.length() > 0) {
				// getString and getDouble throw when any of these five keys is missing, so one
				// incomplete item aborts the whole scan and "" is returned.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject orderSettingObj = jsonArray.getJSONObject(i);
					java.lang.String itemName = orderSettingObj.getString("itemName");
					java.lang.String itemTitle = orderSettingObj.getString("itemTitle");
					java.lang.String itemTips = orderSettingObj.getString("itemTips");
					java.lang.String itemValue = orderSettingObj.getString("itemValue");
					Double itemMaxFee = orderSettingObj.getDouble("itemMaxFee");
					itemName = itemName == null ? "" : itemName;
					if (itemName.equals("returnVisitPrice")) {
						return itemValue;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	//处方历史详情
	private void gotoPrescriptionDetail(java.lang.String present) {
		if (TextUtils.isEmpty(present)) {
			return;
		}
		Intent intent = new Intent(this, PrescribeHistoryDetailActivity.class);
		intent.putExtra("prescriptionId", present);
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// An empty input saves a null draft, which clears any earlier draft for this conversation.
		if (input.getText().length() > 0){
			presenter.saveDraft(input.getText().toString());
		}else {
			presenter.saveDraft(null);
		}
		MediaUtil.getInstance().stop();
	}

	@Override
	protected void onDestroy() {

		if(startChatDialog!=null){
			startChatDialog.dismiss();
		}
		if(privacyDialog!=null){
			privacyDialog.dismiss();
		}
		if(chatTimesDialog!=null){
			chatTimesDialog.dismiss();
		}
		// The receivers are unregistered inside one try, so if one call throws, the ones after it
		// are left registered and the exception is swallowed.
		try{
			if(kickedGroupReceiver!=null){
				unregisterReceiver(kickedGroupReceiver);
				kickedGroupReceiver=null;
			}
			if (patientUpdateTagReceiver != null) {
				unregisterReceiver(patientUpdateTagReceiver);
				patientUpdateTagReceiver = null;
			}
			if (reloginSuccessBroadcastReceiver != null) {
				unregisterReceiver(reloginSuccessBroadcastReceiver);
				reloginSuccessBroadcastReceiver=null;
			}
			if (imRevokeMessageBroadcastReceiver != null) {
				unregisterReceiver(imRevokeMessageBroadcastReceiver);
				imRevokeMessageBroadcastReceiver=null;
			}
			if (vedioCallReceiver != null) {
				unregisterReceiver(vedioCallReceiver);
				vedioCallReceiver=null;
			}

		}catch (Exception e){

		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		if (tipsDialog != null) {
			tipsDialog.dismiss();
		}
		MediaUtil.getInstance().stop();
		if (presenter != null) {
			presenter.stop();
		}
		// Dialogs, receivers, playback and the presenter are released before the superclass
		// teardown.
		super.onDestroy();
	}

	private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia> {
		@Override
		public void onResult(ArrayList<LocalMedia> result) {
			int num = 1;
			for (LocalMedia m : result) {
				android.os.Message msg = handler.obtainMessage(50);
				Bundle data = msg.getData();
				data.putString("picPath", m.getRealPath());
				// Each picked image is queued 2000 ms apart (2 s, 4 s, 6 s ...) so the sends reach
				// the handler one at a time in pick order instead of all at once.
				handler.sendMessageDelayed(msg, 2000 * num);
				num += 1;
			}
		}

		@Override
		public void onCancel() {
			Log.i("ChatActivity", "PictureSelector Cancel");
		}
	}

	public void scrollToBottom(final ScrollView qScroll, final View qInnerLayout) {
		// ScrollView滚动到底部
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (qScroll != null && qInnerLayout != null) {
					// A negative offset means the content is shorter than the ScrollView, so it is
					// clamped to 0.
					int off = qInnerLayout.getMeasuredHeight() - qScroll.getHeight();
					if (off < 0) {
						off = 0;
					}
					// The extra 150 px overshoots the computed bottom; scrollTo clamps to the real
					// limit, so the last row is fully shown.
					qScroll.scrollTo(0, off + 150);
				}
			}
		});
	}

	/**
	 * 显示单条消息
	 * @param message
	 */
	@Override
	public void showMessage(V2TIMMessage message){
		if (message == null){
			adapter.notifyDataSetChanged();
		}else{
			firstShow = true;
			Message imMessage = MessageFactory.getMessage(message);
			//过滤掉不是自定定义消息和一般消息
			if (imMessage == null) {
				return;
			}
			if(imMessage instanceof CustomMessage){
				CustomMessage customMessage = (CustomMessage) imMessage;
				switch (customMessage.getType()){
					case TYPING:
						((TextView)findViewById(R.id.title_tv)).setText(getString(R.string.chat_typing));
						handler.removeCallbacks(resetTitle);
						// The typing indicator replaces the title for 3 s; removing the pending
						// reset first means each new typing signal restarts the 3 s window.
						handler.postDelayed(resetTitle, 3000);
						break;
					case VALID:
						//显示VALID的消息
						if (messageList.size() == 0){
							// With an empty list there is no previous message, so no time
							// comparison is made.
							imMessage.setHasTime(null);
						}else{
							imMessage.setHasTime(messageList.get(messageList.size() - 1).getMessage());
						}
						//发送消息、接受消息同一处理
						mFirstIn = true;
						addMsgToList(imMessage, null);
						adapter.notifyDataSetChanged();
						//刷新聊天列表
						refreshChatListView(0);
						break;
					default:
						break;
				}
			} else {
				if(messageList.size() == 0){
					imMessage.setHasTime(null);
				}else{
					//图片消息不显示时间
					if (imMessage instanceof ImageMessage) {
						Log.e("ImageMessage", "yes");
						imMessage.setHasTime(null);
					} else  {
						imMessage.setHasTime(messageList.get(messageList.size() - 1).getMessage());
					}
				}
				//发送消息、接受消息同一处理
				addMsgToList(imMessage, null);
				if (imMessage instanceof ImageMessage){
					adapter.notifyDataSetChanged();
					refreshChatListView(0);
					resetListViewHeightLayout(listView,adapter,0);
					scrollToBottom(scrollView,listView);
				}else{
					refreshChatListView(0);
				}
				// Message 402 is handled 1 s after every non-custom message is shown.
				handler.sendEmptyMessageDelayed(402, 1000);
			}
		}
	}

	private void addMsgToList(Message imMessage, Integer pos) {
		//判断是否有重复的消息?
		if (imMessage == null || imMessage.getMessage() == null)
			return;
		// Duplicate key built from seq, random and timestamp; a message arriving both from history
		// and from a live push maps to the same key and is added only once.
		java.lang.String markKey = imMessage.getMessage().getSeq() + "_" + imMessage.getMessage().getRandom() + "_" + imMessage.getMessage().getTimestamp();
		if (msgMap.containsKey(markKey)) {
			return;
		}

		// The key is never removed, so clearing messageList alone does not let a message be
		// re-added later.
		msgMap.put(markKey, markKey);
		if (pos != null) {
			messageList.add(pos, imMessage);
		} else {
			messageList.add(imMessage);
		}
	}

	/**
	 * The delay argument is ignored; refreshChatListViewV2 is always called with 0 and with
	 * scrolling to the bottom.
	 */
	private void refreshChatListView(int delay) {
		this.refreshChatListViewV2(0, true);
	}

	private void refreshChatListViewV2(int delay, boolean needSelected) {
		try {
            int count = adapter.getCount();
            // An empty adapter leaves the layout and scroll position unchanged.
            if (count <= 0) {
				return;
			}
			resetListViewHeightLayout(listView, adapter, delay);
			if (needSelected) {
				scrollToBottom(scrollView,listView);
				adapter.notifyDataSetChanged();
				listView.setSelection(adapter.getCount() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void delayRestListView() {
		int count = adapter.getCount();
        if (count <= 0) {
			return;
		}
		resetListViewHeightLayout(listView, adapter, 0);
        adapter.notifyDataSetChanged();
		listView.setSelection(adapter.getCount() - 1);
	}

	/**
	 * 显示消息
	 *
	 * @param messages
	 */
	@Override
	public void showMessage(List<V2TIMMessage> messages) {
		pullDownFinish();	//拉取完毕的消息后,下拉信号引动画
		if (messages != null && messages.size() > 0) {
			//加入列表的消息条数
			int dataSize = 0;
			//为1时隐藏带处方编号的处方消息，默认为0不隐藏
			int hideAll = sharedata.getInt("doctor_hide_all_" + doctorAccountNo, 0);
			for (int i = 0; i < messages.size(); i++) {
				Message message = MessageFactory.getMessage(messages.get(i));
				// Messages with status 4 are skipped along with anything MessageFactory cannot
				// map.
				if (message == null || messages.get(i).getStatus() == 4)
					continue;

				if (message instanceof CustomMessage) {
					CustomMessage customMessage = (CustomMessage) message;
					if (customMessage.getType() == CustomMessage.Type.TYPING || customMessage.getType() == CustomMessage.Type.INVALID) {
						continue;
					}
				}

				boolean shouldAdd = true;
				// Prescription messages are hidden only when the per-doctor flag is 1 and the
				// extension JSON has pushType "prescription" with a non-blank
				// patientPrescriptionId; any parse failure leaves shouldAdd true.
				if (hideAll == 1 && message instanceof CustomMessage) {
					//是自定义消息
					try {
						V2TIMCustomElem customElem = message.getMessage().getCustomElem();
						try {
							byte[] extension = customElem.getExtension();
							java.lang.String json = new java.lang.String(extension, "utf-8");
							JSONObject customObj = new JSONObject(json);
							boolean hasPushType = customObj.has("pushType");
							java.lang.String pushType = "";
							if (hasPushType) {
								pushType = customObj.getString("pushType");
							}

							java.lang.String patientPrescriptionId = "";
							if (customObj.has("patientPrescriptionId"))
								patientPrescriptionId = customObj.getString("patientPrescriptionId");


							if (pushType.equals("prescription") && !UtilString.isBlank(patientPrescriptionId)) { //带处方编号的处方消息
								shouldAdd = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						//取不到消息体时照常显示
					}
				}
				if (shouldAdd) {
					dataSize++;
					if (i != messages.size() - 1) {
						if (message instanceof ImageMessage) {
							message.setHasTime(null);
						} else {
							message.setHasTime(messages.get(i + 1));
						}
						// History arrives newest first and each message is inserted at index 0, so
						// the list ends up oldest first; the time label compares with
						// messages.get(i + 1), the next older one.
						addMsgToList(message, 0);//时间顺序由新到旧
					} else {
						// The last entry in the batch is the oldest, so it has no older neighbour
						// to compare against for the time label.
						message.setHasTime(null);
						addMsgToList(message, 0);//时间顺序由新到旧
					}
				}

			}
			resetListViewHeightLayout(listView, adapter, 0);
			adapter.notifyDataSetChanged();
			// firstShow is set by the single-message path; the first history load after it jumps
			// to the bottom, and later loads (pull-down) keep the position.
			if (firstShow) {
				firstShow = false;
				listView.setSelection(listView.getBottom());
			} else {
				android.os.Message msg = handler.obtainMessage(114);
				// One more than the number of rows added is passed on, so after the 300 ms delay
				// the handler can keep the previous top message in view instead of jumping to the
				// newest.
				dataSize += 1;
				msg.getData().putInt("pos", dataSize >= 0 ? dataSize : 0);
				handler.sendMessageDelayed(msg, 300);
			}
		}
	}


	/**
	 * 下拉拉取结束
	 */
	@Override
	public void pullDownFinish() {
		listView.setPullDownFinish();
	}

	/**
	 * Sizes the ListView to the sum of all row heights so it can sit inside the ScrollView; every
	 * row is inflated and measured, so the cost grows with the message count.
	 */
	public void resetListViewHeightLayout(ListView listView, ChatAdapter adapter, int imgHeight) {
		if (adapter == null) {
			return;
		}
		try {
			int totalHeight = imgHeight;
			//这里获取所屏幕的宽度，是为了让TextView的高度能重新计算
			DisplayMetrics localDisplayMetrics = new DisplayMetrics();//获取手机的分辨率，像素
			getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
			int measuredWidth = localDisplayMetrics.widthPixels;

			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.AT_MOST);

			for (int i = 0; i < adapter.getCount(); i++) {
				if (Build.VERSION.SDK_INT >= 19) {
					View listItem = adapter.getView(i, null, listView);
					if (listItem != null) {
						listItem.measure(widthMeasureSpec, 0);
						totalHeight += listItem.getMeasuredHeight();  //设置总高度(每个item高度相加)
					}
				} else {
					// Below API 19 every row is assumed to be 430 px tall instead of being
					// measured.
					totalHeight += 430;
				}
			}

			totalHeight += 30;
			// listView.getDividerHeight()获取子项间分隔符的高度
			// params.height设置ListView完全显示需要的高度
			ViewGroup.LayoutParams params = listView.getLayoutParams();//得到LayoutParams对象
			int count = adapter.getCount();
			if (count > 0) {
				params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
			} else {
				params.height = totalHeight;
			}
			// This overwrites the divider-adjusted height just computed, so dividers are not
			// counted in the final height.
			params.height = totalHeight;
			//设置LayoutParams对象的高度(即ListView显示所有子项的总高度)
			int margin = ScreenUtil.dip2px(this,10);
			((ViewGroup.MarginLayoutParams) params).setMargins(10, margin, 10, 10);
			listView.setLayoutParams(params);
			// Rows stack from the top while their total height fits under the title bar and input
			// box, and from the bottom once they overflow.
			if (totalHeight < ScreenUtil.getDisplayHeight(context) - chatTitleLL.getLayoutParams().height - input.getLayoutParams().height) {
				this.listView.setStackFromBottom(false);
			} else {
				this.listView.setStackFromBottom(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清空消息列表
	 */
	@Override
	public void clearAllMessage() {
		messageList.clear();
	}

	/**
	 * 发送消息成功
	 *
	 * @param message
	 */
	@Override
	public void onSendMessageSuccess(V2TIMMessage message) {
		showMessage(message);
	}

	/**
	 * 发送消息失败
	 *
	 * @param code    返回码
	 * @param desc    原因
	 * @param message 发送的消息
	 */
	@Override
	public void onSendMessageFail(int code, java.lang.String desc, V2TIMMessage message) {
		if (message == null) return;
		java.lang.String msgId = message.getMsgID();

		for (Message msg : messageList) {
			if (TextUtils.equals(msg.getMessage().getMsgID(), msgId)) {
				// Only error code 80001 marks the failed message with the bad-content text; other
				// failure codes change nothing on screen.
				if(code == 80001) {
					//该消息包含违规内容，发送失败
					msg.setDesc(getString(R.string.chat_content_bad));
					refreshChatListView(0);//刷新
				}
			}
		}
	}

	@Override
	public void sendImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, 200);
	}

	@Override
	public void sendPhoto() {
		// Allows up to 9 photos per pick.
		new PictureSelectorUtils(context).showMultiplePhotoPicker(9, new MeOnResultCallbackListener());
	}
	
	private void dowloadMsgUrl() {
		// quoteType must be non-null here or equals throws; types other than image and voice send
		// the text directly.
		if (quoteType.equals("image")) {
			new loadImageUrlThread().start();
		} else if (quoteType.equals("voice")) {
			new loadVoiceUrlThread().start();
		} else {
			sendTextAfterLoadUrl();
		}
	}
}
