/*
 * Lists a doctor's shared cases page by page, fetched by worker threads whose JSON replies come
 * back through MyHandler to the main thread, where the list is rebuilt or extended. Pulling down
 * reloads page 1, and pulling up asks for the next page while totalPages allows it. Tapping a case
 * opens its detail screen for a result, and a returned deleted id removes that case locally.
 * Confirming the share dialog posts the last tapped case to the group from the launching intent,
 * and a successful reply closes this screen with RESULT_OK.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.CaseShareAdapter;
import com.cyvonor.model.CaseShare;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 医生病例分享列表
 */
public class DoctorCaseShareActivity extends BaseActivity {

	private Context context;

	@ViewInject(id = R.id.toback, click = "click")
	private TitleImageView toBack;
	@ViewInject(id = R.id.tv_page_title)
	private TitleTextView pageTitleTV;

	private SharedPreferences sharedata;// 记录登录信息
	
	@ViewInject(click = "click", id = R.id.rl_new_case)
	private RelativeLayout newCaseRL;
	

	/**
	 * Set to 1 in onCreate; paging itself is driven by myPageNumber and totalPages below.
	 */
	private int currentPage = 0;// 当前页数
	/**
	 * Filled from each successful list reply and compared against myPageNumber when pulling up.
	 */
	private int totalPages = 0;// 总页数
	/**
	 * Page requested by the next GetCaseShareThread; a value of 1 makes showCaseList replace the
	 * list instead of appending.
	 */
	private int myPageNumber = 1;// 分页
	private int pageSize;

	private List<CaseShare> caseList = new ArrayList<CaseShare>();
	private List<TextView> menuTextList;
	private List<RelativeLayout> radioList;
	private List<View> radioLineList;

	private PullToRefreshListView rewardsLV;
	private int totalCount;

	@ViewInject(id = R.id.lv_caseshare)
	private PullToRefreshListView caseListLV;

	private CaseShareAdapter csAdapter;

	private MyHandler handler;
	private boolean isLoading;

	/**
	 * Neither set nor read in this class.
	 */
	private Long selectedArticleId;

	/**
	 * Read from the "data" preferences key "loginname" and sent as fromAccountNo in both requests;
	 * it is an empty string when no login was stored.
	 */
	private String doctorAccountNo; // 医生账号

	
	private String groupNo; // 群组id
	private String groupName;
	/**
	 * Set on each item click, so a later share to the group sends the most recently tapped case.
	 */
	private String caseId;
	
	private DialogSelect existDialog;
	private String catalogId;
	@ViewInject(id = R.id.rl_sys_education)
	private RelativeLayout rlSysEducation;
	
	/**
	 * Also used by GetCaseShareThread on failure: only in mode 2 is a failed page number rolled
	 * back.
	 */
	private int refreshMode = 1;//刷新方式：1、下拉刷新；2、上拉加载更多
	
	//病例分享可能的赠送方式
	private String caseShareRewardTips = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_case_share);
		this.context = this;
		handler = new MyHandler(this);
		
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		

		Intent intent = getIntent();
		groupNo = intent.getStringExtra("groupNo");
		groupName = intent.getStringExtra("groupName");
		
		caseList = new ArrayList<CaseShare>();
		// 创建一个Adapter
		csAdapter = new CaseShareAdapter(this, caseList, true, handler, false);
		caseListLV.setAdapter(csAdapter);
		caseListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is taken by the pull-to-refresh header row, so clicked position 1
				// maps to caseList index 0.
				CaseShare c = caseList.get(position - 1);
				caseId = c.getCaseId() + "";
				Intent intent = new Intent();
				intent.putExtra("caseId", c.getCaseId() + "");
				intent.setClass(context, CaseShareDetailActivity.class);
				if (UtilString.isNotBlank(groupNo)) {
					intent.putExtra("groupNo", groupNo);
					intent.putExtra("groupName", groupName);
				}
				startActivityForResult(intent, 30);
			}
		});

		// BOTH enables pull-down refresh and pull-up load-more on the same list.
		caseListLV.setMode(PullToRefreshBase.Mode.BOTH);
		caseListLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				myPageNumber = 1;
				isLoading = true;
				refreshMode = 1;
				searchCaseShare();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.e("上拉加载", "上拉加载");
				// The page number is advanced before the bound check, e.g. with totalPages 3 and
				// myPageNumber 3 it becomes 4 and no request is made.
				myPageNumber = myPageNumber + 1;
				refreshMode = 2;
				if (myPageNumber <= totalPages) {
					isLoading = true;
					searchCaseShare();
				} else {
					// With no further page, the refresh indicator is still closed (message 4)
					// after a one-second delay.
					caseListLV.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(4);
						}
					}, 1000);
				}
			}
		});

		currentPage = 1;
		searchCaseShare();
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			// Request code 2 comes back from CaseShareNewActivity, opened by the new-case button.
			case 2:
				// 刷新第一页数据
				myPageNumber = 1;
				searchCaseShare();
				break;
				
			// Request code 30 comes back from CaseShareDetailActivity; a reply without data is
			// passed on by finishing this screen with RESULT_OK.
			case 30:
				if (data != null) {
					// A missing extra yields the default 0, which the positive check below
					// ignores.
					Long deletedCaseId = data.getLongExtra("deletedCaseId", 0);
					if (deletedCaseId != null && deletedCaseId > 0) {
						for (CaseShare cs : caseList) {
							if (cs.getCaseId().longValue() == deletedCaseId.longValue()) {
								// The loop breaks straight after removing, so the iterator is
								// never advanced over the changed list.
								caseList.remove(cs);
								break;
							}
						}
						csAdapter.notifyDataSetChanged();
					}
				} else {
					setResult(RESULT_OK);
					this.finish();
				}
				break;
				
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 分享到群聊
	 */
	private void gotoShareToGroup() {
		existDialog = new DialogSelect(context, "您确定分享病例到" + groupName + "吗？", "", null, null,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();

							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							new shareToGroupThread().start();
							break;
						default:
							break;
						}
					}
				});
		existDialog.show();

	}
	
	/**
	 * 处理点击事件
	 * 
	 * @param v
	 */
	public void click(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.toback:
			this.finish();
			break;

		case R.id.rl_new_case:
			intent = new Intent();
			intent.setClass(context, CaseShareNewActivity.class);
			intent.putExtra("caseShareRewardTips", caseShareRewardTips);
			startActivityForResult(intent, 2);
			break;
			
		default:
			break;
		}
	}

	/**
	 * 获取病例分享列表
	 */
	private void searchCaseShare() {
		new GetCaseShareThread().start();
	}

	/**
	 * 在后台将病例分享到群
	 */
	private class shareToGroupThread extends Thread {

		@Override
		public void run() {
			super.run();

			// Any exception, including one thrown while logging a null reply, is turned into
			// message 3 with a network error toast.
			try {
				Map<String, String> postMap = new HashMap<String, String>();
				postMap.put("fromAccountNo", doctorAccountNo);
				postMap.put("caseId", caseId);
				postMap.put("groupNo", groupNo);

				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://api.example/gateway/shareCaseToChatGroup.action", postMap);
				
				Log.e("请求返回", resultJsonStr);
				
				// Message 12 makes MyHandler call afterShareToGroup on the main thread.
				Message msg = handler.obtainMessage(12);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);

			}
		}
	};

	/**
	 * 从后台加载病例分享列表
	 */
	private class GetCaseShareThread extends Thread {
		public void run() {
			try {
				// pageNumber and pageSize are sent as strings, e.g. "2" for the second page.
				Map map = new HashMap();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", doctorAccountNo);
				map.put("pageNumber", "" + myPageNumber);
				map.put("pageSize", "" + pageSize);
				
				String resultJsonStr = WebRequestUtils.getInstance(context).synPost(
						"https://api.example/gateway/getDoctorCaseShareList.action", map);

				if (!TextUtils.isEmpty(resultJsonStr)) {
					// Message 10 hands the raw JSON to showCaseList on the main thread.
					Message msg = handler.obtainMessage(10);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					// A reply sends message 10, which closes the spinner.
					isLoading = false;
					super.run();
					return;
				}
			} catch (Exception e) {
				Log.e("GetArticleThread===", "出错了");
				e.printStackTrace();
			}
			// No reply (synPost answers "" when the network fails) or an exception shows an error
			// and closes the spinner, and a failed load-more page is tried again on the next pull.
			isLoading = false;
			if (refreshMode == 2 && myPageNumber > 1) {
				myPageNumber = myPageNumber - 1;
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "网络异常,请稍后再试");
			handler.sendMessage(msg);
			handler.sendEmptyMessage(4);
		}
	}

	/**
	 * 分享到群聊成功后对UI的处理操作
	 * 
	 * @param resultJsonStr
	 */
	private void afterShareToGroup(String resultJsonStr) {
		try {

			if (!TextUtils.isEmpty(resultJsonStr)) {
				// 将字符串转化为json格式
				JSONObject resultJsonObj = new JSONObject(resultJsonStr);
				// 获取请求返回结果
				String errorCode = resultJsonObj.getString("errorCode");

				// Only an "ACK" errorCode gives feedback; any other code leaves the screen as it
				// is with no message.
				if (errorCode != null && errorCode.equals("ACK")) {
					Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					this.finish();
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==", "出错啦");
		}
	}

	/**
	 * 显示分页查询的病例分享列表
	 * 
	 * @param resultJsonStr
	 */
	private void showCaseList(String resultJsonStr) {
		try {
			// A JSON error anywhere in this block skips notifyDataSetChanged and
			// onRefreshComplete; the catch only logs it.
			synchronized (caseList) {

				if (!TextUtils.isEmpty(resultJsonStr)) {
					// 将字符串转化为json格式
					JSONObject resultJsonObj = new JSONObject(resultJsonStr);
					// 获取请求返回结果
					String errorCode = resultJsonObj.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						if (resultJsonObj.has("tips")) {
							caseShareRewardTips = resultJsonObj.getString("tips");
						}
						// totalPages and the cases array are read only after "ACK"; getInt and
						// getJSONArray throw if either is missing.
						totalPages = resultJsonObj.getInt("totalPages");
						JSONArray caseArray = resultJsonObj.getJSONArray("cases");

						// Page 1 replaces the list, while later pages are appended, e.g. page 2's
						// ten cases follow page 1's ten.
						if (myPageNumber == 1) {
							caseList.clear();
						}

						for (int i = 0; i < caseArray.length(); i++) {
							CaseShare cs = JsonUtil.genCaseShare(caseArray.getJSONObject(i));
							caseList.add(cs);
						}
					}

				}
				csAdapter.notifyDataSetChanged();
				caseListLV.onRefreshComplete();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==", "出错啦");
		}
	}

	/**
	 * Ends the pull-to-refresh animation without touching the data; used by message 4.
	 */
	private void closeLoading() {
		caseListLV.onRefreshComplete();
	}

	static class MyHandler extends Handler {
		/**
		 * A weak reference keeps pending messages from keeping a finished activity alive.
		 */
		WeakReference<DoctorCaseShareActivity> mActivity;

		MyHandler(DoctorCaseShareActivity activity) {
			mActivity = new WeakReference<DoctorCaseShareActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			final DoctorCaseShareActivity theActivity = mActivity.get();
			if (theActivity == null) {// Activity已经回收，无需再处理UI了
				return;
			}
			
			// Every message first hides the loading dialog, whatever its code.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
				break;

			case 3:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 10:
				theActivity.showCaseList(msg.getData().getString("resultJsonStr"));
				break;

			case 4:
				theActivity.closeLoading();
				break;

			case 12:
				theActivity.afterShareToGroup(msg.getData().getString("resultJsonStr"));
				break;
			}

		}
	}

	@Override
	protected void onDestroy() {

		// The share dialog exists only after gotoShareToGroup ran, so it is dismissed only when
		// created, before the window goes away.
		if (existDialog != null) {
			existDialog.dismiss();
		}

		super.onDestroy();
	}
}
