/*
 * Fetches a per-patient consultation status for each visible conversation row on a small thread
 * pool, then writes it into the row's tagged TextView on the main thread. Results are cached in
 * statusMap, so scrolling back to a row shows the cached value without a new request. Pending
 * requests are kept as Futures so that cancelAllTask can interrupt them. One instance exists per
 * Activity, and asking for a different Activity replaces it together with its cache.
 */
package com.cyvonor.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Doctor;
import com.tencent.qcloud.timchat.model.NomalConversation;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 会话列表的问诊状态标签：只加载可见项(start到end)中患者会话的问诊状态(getChatVO2的statusName)，
 * 显示到列表中tag为"chatStatus_"+账号的TextView上；医生好友的会话不加载
 */
public class ChatStatusLoader {

	/**
	 * Holds the loader for the most recent Activity only.
	 */
	private static ChatStatusLoader instance;

	private final Activity activity;
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final List<Future<?>> tasks = new ArrayList<Future<?>>();
	/**
	 * Maps a chat identifier to its status text. It is written only inside runnables posted to the
	 * main looper, and a failed request stores nothing, so that row is retried on a later pass.
	 */
	private final Map<String, String> statusMap = new HashMap<String, String>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private ChatStatusLoader(Activity activity) {
		this.activity = activity;
	}

	public static synchronized ChatStatusLoader getInstance(Activity activity) {
		// A different Activity gets a fresh loader, so statuses cached for the previous Activity
		// are not reused.
		if (instance == null || instance.activity != activity) {
			instance = new ChatStatusLoader(activity);
		}
		return instance;
	}

	public void loadTagImageViewInListView(int start, int end, List<NomalConversation> conversations, final String accountNo,
			final ListView listView, Map<String, Doctor> doctorFriendMap, Map<String, NomalConversation> conversationMap) {
		if (conversations == null) {
			return;
		}
		// The start is clamped to 0, end is inclusive, and indexes past the list size are skipped,
		// so a range reported by the list that is too wide can't throw.
		for (int i = Math.max(0, start); i <= end && i < conversations.size(); i++) {
			final String identify = SystemUtils.filterChatIdentity(conversations.get(i).getIdentify());
			// The key is the identifier returned by SystemUtils.filterChatIdentity. Blank keys and
			// conversations whose key appears in doctorFriendMap are skipped without a request.
			if (UtilString.isBlank(identify) || doctorFriendMap != null && doctorFriendMap.containsKey(identify)) {
				continue;
			}
			// A cached status, even an empty one, is shown straight away and not requested again.
			if (statusMap.containsKey(identify)) {
				showStatus(listView, identify);
				continue;
			}
			synchronized (tasks) {
				tasks.add(executor.submit(new Runnable() {
					@Override
					public void run() {
						final String status = loadStatus(identify, accountNo);
						// Null means the request or JSON parsing failed. The interrupted check
						// drops results of tasks that cancelAllTask cancelled while the request
						// ran.
						if (status == null || Thread.currentThread().isInterrupted()) {
							return;
						}
						// The cache write and the view update both happen on the main thread,
						// because the TextView may only be touched there.
						handler.post(new Runnable() {
							@Override
							public void run() {
								statusMap.put(identify, status);
								showStatus(listView, identify);
							}
						});
					}
				}));
			}
		}
	}

	private String loadStatus(String patientAccountNo, String accountNo) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put("fromAccountNo", patientAccountNo);
			params.put("fromAccountType", "doctor");
			params.put("toAccountNo", accountNo);
			String json = WebRequestUtils.getInstance(activity.getApplicationContext()).synPost("https://app.example/gateway/getChatVO2.action", params);
			// A response without statusName gives "", which is cached and hides the label instead
			// of being retried.
			return new JSONObject(json).optString("statusName", "");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void showStatus(ListView listView, String identify) {
		// findViewWithTag only finds rows currently attached to the list. For a row that has
		// scrolled away nothing is shown, but the value stays in statusMap for the next pass.
		View view = listView.findViewWithTag("chatStatus_" + identify);
		if (view instanceof TextView) {
			String status = statusMap.get(identify);
			((TextView) view).setText(status);
			// A blank status hides the label (GONE) so it takes no space in the row.
			view.setVisibility(UtilString.isBlank(status) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * 取消未完成的加载(列表滑动时调用)
	 */
	public void cancelAllTask() {
		synchronized (tasks) {
			for (Future<?> task : tasks) {
				// Passing true interrupts running tasks, which the isInterrupted check in each
				// task relies on to skip updating the UI.
				task.cancel(true);
			}
			tasks.clear();
		}
	}
}
