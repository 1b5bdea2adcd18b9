/*
 * Loads one shared case by caseId on a worker thread, shows its text, tags and images, and lets
 * the user like it, favourite it or share it. Every network call runs on its own Thread and
 * reports back through MyHandler: code 1 carries the load reply, and code 2 carries an action type
 * and a reply that isAck checks. A successful like or favourite is applied to caseShare locally,
 * without reloading. A favourite change is remembered so that leaving the screen reports
 * RESULT_OK.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cyvonor.application.MyApplication;
import com.cyvonor.model.CaseShare;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 病例详情：显示病例内容和图片，可点赞、收藏；从群聊进入(带groupNo)时可分享到该群
 * 收藏状态改变后返回RESULT_OK(带空intent)，分享到群成功后返回RESULT_OK(不带intent)
 */
public class CaseShareDetailActivity extends BaseActivity {

	private String caseId;
	private String groupNo;
	private String groupName;
	/**
	 * Logged-in account, sent as fromAccountNo with every request.
	 */
	private String doctorAccountNo;
	private CaseShare caseShare;
	private boolean changed;
	private MyHandler handler;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;
	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;
	@ViewInject(id = R.id.info_tv)
	private TextView infoTV;// 医生
	@ViewInject(id = R.id.content_tv)
	private TextView contentTV;
	@ViewInject(id = R.id.tv_tags)
	private TextView tagsTV;
	@ViewInject(id = R.id.ll_case_pics)
	private LinearLayout picsLL;
	@ViewInject(click = "click", id = R.id.tv_like_num)
	private TextView likeTV;// 点赞
	@ViewInject(click = "click", id = R.id.tv_favorite)
	private TextView favoriteTV;// 收藏
	@ViewInject(click = "click", id = R.id.share_text)
	private TextView shareTV;// 分享到群聊

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		caseId = getIntent().getStringExtra("caseId");
		groupNo = getIntent().getStringExtra("groupNo");
		groupName = getIntent().getStringExtra("groupName");
		doctorAccountNo = getSharedPreferences().getString("loginname", "");
		handler = new MyHandler(this);
		setContentView(R.layout.activity_case_share_detail);
		// The share button appears only when a group was passed in.
		if (UtilString.isNotBlank(groupNo)) {
			shareTV.setVisibility(View.VISIBLE);
		}
		new LoadCaseThread().start();
	}

	private int dp(float value) {
		// Converts dp to pixels at the current density, e.g. 5dp is 15px at density 3.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			goBack();
			break;
		case R.id.tv_like_num:
			// Ignored until the case has loaded; the current state decides whether the do or the
			// undo endpoint is called.
			if (caseShare != null) {
				boolean liked = caseShare.getGood() != null && caseShare.getGood() == 1;
				new OptThread(liked ? "https://m.casecenter.example/gateway/unlikeCaseShare.action" : "https://m.casecenter.example/gateway/likeCaseShare.action", 1).start();
			}
			break;
		case R.id.tv_favorite:
			if (caseShare != null) {
				boolean favorited = caseShare.getFavorited() != null && caseShare.getFavorited() == 1;
				new OptThread(favorited ? "https://m.casecenter.example/gateway/delFavorite.action" : "https://m.casecenter.example/gateway/addFavorite.action", 2).start();
			}
			break;
		case R.id.share_text:
			new OptThread("https://m.casecenter.example/gateway/shareCaseToChatGroup.action", 3).start();
			break;
		}
	}

	private void showCase() {
		if (caseShare == null) {
			return;
		}
		titleTV.setText(caseShare.getTitle() == null ? "" : caseShare.getTitle());
		String doctorName = caseShare.getDoctor() != null && caseShare.getDoctor().getName() != null ? caseShare.getDoctor().getName() : "";
		infoTV.setText(doctorName);
		contentTV.setText(caseShare.getContent() == null ? "" : caseShare.getContent());
		StringBuilder tags = new StringBuilder();
		if (caseShare.getTags() != null) {
			for (String tag : caseShare.getTags()) {
				// Each tag becomes "#tag" followed by two spaces, and the end is trimmed, so
				// ["a","b"] shows "#a  #b".
				tags.append("#").append(tag).append("  ");
			}
		}
		tagsTV.setText(tags.toString().trim());
		// Cleared first, so showing the case again does not add its images twice.
		picsLL.removeAllViews();
		if (caseShare.getPics() != null) {
			for (final String pic : caseShare.getPics()) {
				ImageView iv = new ImageView(this);
				iv.setAdjustViewBounds(true);
				iv.setPadding(0, dp(5), 0, dp(5));
				picsLL.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// Relative paths are turned into image-host URLs first.
				Glide.with(this).load(MyApplication.getInstance().parseAnanUrl(pic)).into(iv);
			}
		}
		refreshButtons();
	}

	private void refreshButtons() {
		// Needs a loaded caseShare; a null flag counts as not liked and a null count as 0.
		boolean liked = caseShare.getGood() != null && caseShare.getGood() == 1;
		int likeNum = caseShare.getLikeNum() == null ? 0 : caseShare.getLikeNum();
		// Liked with 3 likes shows "已赞 3"; with 0 likes only the label is shown.
		likeTV.setText((liked ? "已赞" : "点赞") + (likeNum > 0 ? " " + likeNum : ""));
		boolean favorited = caseShare.getFavorited() != null && caseShare.getFavorited() == 1;
		favoriteTV.setText(favorited ? "已收藏" : "收藏");
	}

	private Map<String, String> baseParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountType", "doctor");
		params.put("fromAccountNo", doctorAccountNo);
		return params;
	}

	private boolean isAck(String json) {
		try {
			// A null, unparsable or non-ACK reply all count as failure.
			return json != null && "ACK".equals(new JSONObject(json).optString("errorCode"));
		} catch (Exception e) {
			return false;
		}
	}

	private void afterLoadCase(String json) {
		try {
			// A null reply makes the constructor throw, which leads to the network-error toast.
			JSONArray cases = new JSONObject(json).getJSONArray("cases");
			CaseShare found = null;
			for (int i = 0; i < cases.length(); i++) {
				CaseShare cs = JsonUtil.genCaseShare(cases.getJSONObject(i));
				// && binds tighter than ||: the first entry is taken, then replaced by any entry
				// whose caseId matches.
				if (found == null || cs.getCaseId() != null && String.valueOf(cs.getCaseId()).equals(caseId)) {
					found = cs;
				}
			}
			if (found == null) {
				Toast.makeText(this, "病例不存在或已删除", Toast.LENGTH_SHORT).show();
				return;
			}
			caseShare = found;
			showCase();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "网络异常,请稍后再试", Toast.LENGTH_SHORT).show();
		}
	}

	static class MyHandler extends Handler {
		WeakReference<CaseShareDetailActivity> mActivity;

		MyHandler(CaseShareDetailActivity activity) {
			mActivity = new WeakReference<CaseShareDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CaseShareDetailActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				theActivity.afterLoadCase(msg.getData().getString("resultJsonStr"));
				break;
			case 2:
				theActivity.afterOpt(msg.getData().getInt("type"), theActivity.isAck(msg.getData().getString("resultJsonStr")));
				break;
			default:
				break;
			}
		}
	}

	private class LoadCaseThread extends Thread {
		@Override
		public void run() {
			String json = null;
			try {
				Map<String, String> params = baseParams();
				// A missing caseId is sent as an empty string; the request asks for a single
				// entry.
				params.put("caseId", caseId == null ? "" : caseId);
				params.put("pageNumber", "1");
				params.put("pageSize", "1");
				json = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.casecenter.example/gateway/loadCaseShareList.action", params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent even when the request failed, and the null reply then leads to the error toast.
			Message msg = handler.obtainMessage(1);
			msg.getData().putString("resultJsonStr", json);
			handler.sendMessage(msg);
		}
	}

	/**
	 * 点赞/取消点赞(type 1)、收藏/取消收藏(type 2)、分享到群聊(type 3)
	 */
	private class OptThread extends Thread {
		private final String url;
		private final int type;

		OptThread(String url, int type) {
			this.url = url;
			this.type = type;
		}

		@Override
		public void run() {
			String json = null;
			try {
				Map<String, String> params = baseParams();
				// Favourite endpoints take objectId and favoriteType; the other actions take
				// caseId, and sharing also takes groupNo.
				if (type == 2) {
					params.put("objectId", caseId);
					params.put("favoriteType", "caseShare");
				} else {
					params.put("caseId", caseId);
				}
				if (type == 3) {
					params.put("groupNo", groupNo);
				}
				json = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always sent, so every action gets either a toast or a state update.
			Message msg = handler.obtainMessage(2);
			msg.getData().putInt("type", type);
			msg.getData().putString("resultJsonStr", json);
			handler.sendMessage(msg);
		}
	}

	private void afterOpt(int type, boolean ok) {
		if (!ok) {
			Toast.makeText(this, "操作失败,请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		// Flips the like flag and moves the count by one, never below zero: liked with 0 likes
		// becomes unliked with 0 likes.
		if (type == 1) {
			boolean liked = caseShare.getGood() != null && caseShare.getGood() == 1;
			int likeNum = caseShare.getLikeNum() == null ? 0 : caseShare.getLikeNum();
			caseShare.setGood(liked ? 0 : 1);
			caseShare.setLikeNum(Math.max(0, likeNum + (liked ? -1 : 1)));
		} else if (type == 2) {
			boolean favorited = caseShare.getFavorited() != null && caseShare.getFavorited() == 1;
			caseShare.setFavorited(favorited ? 0 : 1);
			changed = true;
		} else {
			Toast.makeText(this, "已分享到" + (groupName == null ? "群聊" : groupName), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
			return;
		}
		refreshButtons();
	}

	private void goBack() {
		if (changed) {
			// An empty Intent is returned only after a favourite change; otherwise the caller gets
			// the default result.
			setResult(RESULT_OK, new Intent());
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// The back key goes through goBack, so the favourite result is set here too.
		goBack();
	}
}
