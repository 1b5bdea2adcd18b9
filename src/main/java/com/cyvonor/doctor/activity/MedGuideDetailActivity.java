/*
 * Loads and shows the detail of one clinical guide, identified by the "guideId" intent extra, and
 * lets the logged-in doctor add it to or remove it from favorites. Each network call runs on its
 * own background thread. The thread hands the raw JSON to a static Handler, which calls back into
 * the activity on the main thread, where the response is parsed and the views are updated. A
 * successful favorite change does not flip the icon locally; it reloads the whole detail, so the
 * favorite state always comes from the server's response. A per-account flag in shared preferences
 * remembers whether the desktop-use tip banner was dismissed.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class MedGuideDetailActivity extends BaseActivity {

	private Intent intent;
	private Context context;
	private SharedPreferences sharedata;
	private String doctorAccountNo;

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView goBackIv;
	@ViewInject(id = R.id.tv_title)
	private TextView titleTV;
	@ViewInject(id = R.id.tv_summary)
	private TextView summaryTV;
	@ViewInject(id = R.id.tv_publish)
	private TextView publishTV;
	@ViewInject(id = R.id.tv_author)
	private TextView authorTV;
	@ViewInject(id = R.id.tv_journal)
	private TextView journalTV;
	@ViewInject(id = R.id.tv_keywords)
	private TextView keywordsTV;
	@ViewInject(id = R.id.iv_favorite)
	private ImageView favoriteIV;
	@ViewInject(id = R.id.tv_favorite)
	private TextView favoriteTV;
	@ViewInject(click = "click", id = R.id.rl_favorite)
	private RelativeLayout favoriteRL;
	@ViewInject(id = R.id.tv_summary_lab)
	private TextView summaryLabTV;
	@ViewInject(click = "click", id = R.id.tv_html)
	private TextView htmlTV;
	@ViewInject(click = "click", id = R.id.tv_pdf)
	private TextView pdfTV;
	@ViewInject(click = "click", id = R.id.rl_share)
	private RelativeLayout shareRL;

	/**
	 * Sent as "manualId" for the detail request and as "objectId" for favorite requests; "" + null
	 * turns a missing extra into the text "null".
	 */
	private String manualId;
	/**
	 * Starts false and is overwritten only by the server's "favorited" field in parseMedGuides. It
	 * decides whether a tap sends a delete or an add request.
	 */
	private boolean favorited;// 是否已收藏

	/**
	 * Both URLs are filled from the detail response. A blank value hides the matching button, and
	 * click() checks for blank again before opening a viewer.
	 */
	private String pdfUrl;
	private String pageUrl;
	/**
	 * Shown as the page title and also passed as the share title when the PDF is opened.
	 */
	private String guideName;

	@ViewInject(id = R.id.rl_use_computer)
	private RelativeLayout useComputerRL;
	@ViewInject(click = "click", id = R.id.rl_close_tips)
	private RelativeLayout closeTipsRL;
	@ViewInject(click = "click", id = R.id.tv_to_scan)
	private TextView toScanTV;
	private DialogSelect existDialog;// 退出对话框

	/**
	 * Worker threads post through this field, so it must be assigned before any thread starts.
	 */
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_med_guide_detail);
		favorited = false;
		// The handler is created on the main thread here, so it is bound to the main looper and
		// must exist before loadMedGuides starts a request.
		this.handler = new MyHandler(this);
		// Must run before loadMedGuides, because it sets manualId, doctorAccountNo and context,
		// which the request thread and later UI code read.
		initParamter();

		loadMedGuides();
	}

	/**
	 * Starts a fresh thread on each call. It runs once at creation and again after each
	 * acknowledged favorite change, which refreshes every field from the server.
	 */
	private void loadMedGuides() {

		getMedGuidesByJournalThread the = new getMedGuidesByJournalThread();
		the.start();
	}

	private class getMedGuidesByJournalThread extends Thread {

		/**
		 * Runs off the main thread. Any non-empty response is forwarded for parsing whatever its
		 * errorCode; a null or empty response, or any exception, falls through to the generic
		 * failure toast.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> prop = new HashMap<String, String>();
				prop.put("fromAccountNo", doctorAccountNo);
				prop.put("fromAccountType", "doctor");
				prop.put("manualId", "" + manualId);
				String res = WebRequestUtils.getInstance(
						MedGuideDetailActivity.this.getApplicationContext())
						.synPost("https://app.example/gateway/getMedGuideDetail.action", prop);
				if (res != null && res.length() > 0) {
					Message msg = handler
							.obtainMessage(MyHandler.MEDGUIDEDETAIL);
					msg.getData().putString("resultJsonStr", res);
					handler.sendMessage(msg);
					// Returning here keeps a successful response from also posting the failure
					// message below.
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			Message msg = handler.obtainMessage(MyHandler.FAILUREMSG);
			msg.getData().putString("errorMsg", "获取临床指南失败");
			handler.sendMessage(msg);
			super.run();
		}

	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.rl_favorite:
			// The request is chosen from the last state the server reported, not from what the
			// icon shows.
			if (favorited) {
				new delFavoriteThread().start();
			} else {
				new addFavoriteThread().start();
			}
			break;
		case R.id.tv_pdf:
			if (UtilString.isNotBlank(pdfUrl)) {
				Intent arg = new Intent(context, WebViewPdfActivity.class);
				arg.putExtra("pageUrl", pdfUrl);
				arg.putExtra("needShare", true);
				arg.putExtra("title", "临床指南");
				arg.putExtra("shareTitle", guideName);
				arg.putExtra("shareContent", "临床指南");
				startActivity(arg);
			}
			break;
		case R.id.tv_html:
			if (UtilString.isNotBlank(pageUrl)) {
				Intent arg = new Intent(context, WebViewActivity.class);
				arg.putExtra("pageUrl", pageUrl);
				arg.putExtra("needShare", true);
				arg.putExtra("title", "临床指南");
				startActivity(arg);
			}
			break;
		case R.id.rl_close_tips:
			closetips();
			break;
		case R.id.tv_to_scan:
			toScanView();
			break;
		}
	}

	private void toScanView() {
		Intent arg = new Intent(context, ScanLoginTipsActivity.class);
		startActivity(arg);
	}

	private void closetips() {
		// The key is suffixed with the account number, so the dismissal applies only to the doctor
		// currently logged in; commit() writes synchronously.
		sharedata.edit()
				.putString("close_use_computer_tips_" + doctorAccountNo, "Y")
				.commit();
		useComputerRL.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Dismissing open dialogs before super.onDestroy keeps them from outliving the activity's
		// window.
		if (loadingDialog != null)
			loadingDialog.dismiss();

		if (existDialog != null)
			existDialog.dismiss();

		super.onDestroy();
	}

	/**
	 * 解析临床指南详情
	 * 
	 * @param resultJson
	 */
	private void parseMedGuides(String resultJson) {

		// Runs on the main thread through the handler. "errorCode", "errorMsg" and, on success,
		// "data" and "favorited" are all required, because a missing one throws JSONException and
		// the generic failure toast is shown instead.
		try {
			handler.sendEmptyMessage(MyHandler.SHOWLIST);
			String errorMessage = "";

			Log.e("指南===", resultJson);

			JSONObject jsonRoot = new JSONObject(resultJson);
			String errorCode = jsonRoot.getString("errorCode");
			errorMessage = jsonRoot.getString("errorMsg");
			// Only the exact code "ACK" counts as success. For example, errorCode "FAIL" with
			// errorMsg "X" shows a toast reading "X".
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				JSONObject jo = jsonRoot.getJSONObject("data");

				guideName = JsonUtil.getJsonStr(jo, "title");
				String summary = JsonUtil.getJsonStr(jo, "summary");
				String keywords = JsonUtil.getJsonStr(jo, "keywords");
				String author = JsonUtil.getJsonStr(jo, "author");
				String publishedYear = JsonUtil.getJsonStr(jo, "publishedYear");
				String journal = JsonUtil.getJsonStr(jo, "journalName");
				pdfUrl = JsonUtil.getJsonStr(jo, "pdfUrl_android");
				pageUrl = JsonUtil.getJsonStr(jo, "pageUrl");
				// If "favorited" is absent, getBoolean throws. The strings read above stay in the
				// fields, but no view is updated and the generic failure toast appears.
				favorited = jo.getBoolean("favorited");

				titleTV.setText(guideName);
				summaryTV.setText(summary != null ? summary : "");
				publishTV.setText(publishedYear != null ? publishedYear : "");
				authorTV.setText(author != null ? author : "");
				keywordsTV.setText(keywords != null ? keywords : "");
				journalTV.setText(journal != null ? journal : "");
				// Called after favorited is set from the server, so the icon and label match the
				// response.
				initFavorited();

				// Showing or hiding each button here keeps it in step with the URL that click()
				// will open.
				if (UtilString.isBlank(pdfUrl)) {
					pdfTV.setVisibility(View.GONE);
				} else {
					pdfTV.setVisibility(View.VISIBLE);
				}
				if (UtilString.isBlank(pageUrl)) {
					htmlTV.setVisibility(View.GONE);
				} else {
					htmlTV.setVisibility(View.VISIBLE);
				}
				if (UtilString.isBlank(summary)) {
					summaryTV.setVisibility(View.GONE);
					summaryLabTV.setVisibility(View.GONE);
				}

				return;

			}

			Message msg = handler.obtainMessage(MyHandler.FAILUREMSG);
			msg.getData().putString("errorMsg", errorMessage);
			handler.sendMessage(msg);
			return;
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		// This is reached only when the JSON could not be parsed or a required key was missing.
		Message msg = handler.obtainMessage(MyHandler.FAILUREMSG);
		msg.getData().putString("errorMsg", "获取临床指南失败");
		handler.sendMessage(msg);
	}

	/**
	 * Draws favorited as a starred or plain icon with matching text and colour. It relies on
	 * context having been set in initParamter.
	 */
	private void initFavorited() {

		if (favorited) {
			favoriteIV.setImageResource(R.drawable.icon_article_stared3x);
			favoriteTV.setText("已收藏");
			favoriteTV.setTextColor(context.getResources().getColor(
					R.color.green_default));
		} else {
			favoriteIV.setImageResource(R.drawable.icon_favorite_v2);
			favoriteTV.setText("收藏");
			favoriteTV.setTextColor(context.getResources().getColor(
					R.color.gray11));
		}

	}

	/**
	 * Static, and holds the activity only weakly, so queued messages do not keep a closed activity
	 * alive. Messages that arrive after the activity has been collected are dropped.
	 */
	static class MyHandler extends Handler {
		static final int MEDGUIDEDETAIL = 1;
		static final int FAILUREMSG = 3;
		static final int SHOWLIST = 4;
		static final int ADDFAVORITE = 32;
		static final int DELFAVORITE = 33;

		WeakReference<MedGuideDetailActivity> mActivity;

		MyHandler(MedGuideDetailActivity activity) {
			mActivity = new WeakReference<MedGuideDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference is null once the activity has been garbage-collected.
			MedGuideDetailActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			// Each case passes the "resultJsonStr" or "errorMsg" extra that the posting thread put
			// into the message's data bundle.
			case MEDGUIDEDETAIL:// 临床指南
				theActivity.parseMedGuides(msg.getData().getString(
						"resultJsonStr"));
				break;
			case ADDFAVORITE:
				theActivity.afterAddFavorite(msg.getData().getString(
						"resultJsonStr"));
				break;
			case DELFAVORITE:
				theActivity.afterDelFavorite(msg.getData().getString(
						"resultJsonStr"));
				break;
			case FAILUREMSG:
				Toast.makeText(theActivity,
						msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}

	/**
	 * Only an "ACK" response triggers a reload. Empty, non-ACK or unparsable responses are only
	 * logged, with no toast, and the favorite icon stays as it was.
	 */
	private void afterDelFavorite(String res) {
		try {
			if (!TextUtils.isEmpty(res)) {

				JSONObject treatJson = new JSONObject(res);
				String errorCode = treatJson.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					loadMedGuides();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("==showListView==", "出错啦");
		}

	}

	/**
	 * Mirrors afterDelFavorite: "ACK" reloads the detail, and anything else is ignored apart from
	 * a log entry.
	 */
	private void afterAddFavorite(String res) {
		try {
			if (!TextUtils.isEmpty(res)) {

				JSONObject treatJson = new JSONObject(res);
				String errorCode = treatJson.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					loadMedGuides();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("==showListView==", "出错啦");
		}

	}

	/** 获取传过来的参数 */
	private void initParamter() {
		// Assigned here because initFavorited and the intents built in click() use context.
		context = this;
		sharedata = this.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		intent = this.getIntent();
		manualId = intent.getStringExtra("guideId");
		// An empty string is the default when no login name is stored.
		doctorAccountNo = sharedata.getString("loginname", "");
		String tipInfo = sharedata.getString("close_use_computer_tips_"
				+ doctorAccountNo, "");
		// The banner is shown unless exactly "Y" was stored for this account by closetips().
		if (tipInfo == null || !tipInfo.equals("Y")) {
			useComputerRL.setVisibility(View.VISIBLE);
		} else {
			useComputerRL.setVisibility(View.GONE);
		}
	}

	/**
	 * 删除收藏
	 */
	private class delFavoriteThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Any response, even an empty one, goes to DELFAVORITE for afterDelFavorite to judge.
			// Only an exception produces the network-error toast.
			try {
				Map<String, String> prop = new HashMap<String, String>();
				prop.put("fromAccountType", "doctor");
				prop.put("fromAccountNo", doctorAccountNo);
				prop.put("objectId", "" + manualId);
				prop.put("favoriteType", "medGuide");
				String res = WebRequestUtils.getInstance(context).synPost(
						"https://app.example/gateway/delFavorite.action", prop);
				Log.e("请求返回", res);
				Message msg = handler.obtainMessage(MyHandler.DELFAVORITE);
				msg.getData().putString("resultJsonStr", res);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(MyHandler.FAILUREMSG);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 添加收藏
	 */
	private class addFavoriteThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Same request as delFavoriteThread except for the endpoint and the ADDFAVORITE
			// message code.
			try {
				Map<String, String> prop = new HashMap<String, String>();
				prop.put("fromAccountType", "doctor");
				prop.put("fromAccountNo", doctorAccountNo);
				prop.put("objectId", "" + manualId);
				prop.put("favoriteType", "medGuide");
				String res = WebRequestUtils.getInstance(context).synPost(
						"https://app.example/gateway/addFavorite.action", prop);
				Log.e("请求返回", res);
				Message msg = handler.obtainMessage(MyHandler.ADDFAVORITE);
				msg.getData().putString("resultJsonStr", res);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(MyHandler.FAILUREMSG);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
		}
	}

}
