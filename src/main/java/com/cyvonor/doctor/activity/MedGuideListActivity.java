/*
 * Shows a paged pull-to-refresh list of guides, either for one catalog or for one journal, chosen
 * from the intent extras. A non-blank catalogId takes precedence over journalId; if both are
 * blank, nothing is requested. Pulling down reloads page 1, and pulling up requests the next page
 * while it is within totalPages. A worker thread posts the raw response to MyHandler, and
 * parseMedGuides on the main thread then replaces the list for page 1 or appends for later pages.
 * Messages 3 and 4 end the refresh indicator, and a failed load-more rolls the page number back.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.MedGuideAdapter;
import com.cyvonor.model.MedGuide;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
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

/**
 * 某个指南种类或期刊下的指南列表
 * */
public class MedGuideListActivity extends BaseActivity{
	private String doctorAccountNo;
	private SharedPreferences sharedata;

	private DialogSelect existDialog;

	private MyHandler handler;

	@ViewInject(id = R.id.lv_newslist)
	private PullToRefreshListView listView;

	@ViewInject(id = R.id.title_tv)
	private TitleTextView pageTitleTV;			// 标题

	private Context context;
	private boolean isLoading;
	private MedGuideAdapter mAdapter;
	private Intent intent;
	private String catalogId;
	private String pageTitle;
	private String journalId;

	@ViewInject(click = "click" , id = R.id.toback)
	private ImageView goBackIv;

	/**
	 * Taken from each successful response; it caps how far pull-up may advance myPageNumber.
	 */
	private int totalPages = 0; // 总的页数
	private int myPageNumber = 1;			// 分页数
	/**
	 * 1 after a pull-down and 2 after a pull-up; the handler reads it to decide whether a failure
	 * should undo the page increment.
	 */
	private int refreshMode = 1; 	// listView 刷新模式

	/**
	 * List owned by mAdapter, so it is cleared and appended in place.
	 */
	List<MedGuide> detailList = new ArrayList<MedGuide>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_med_guide_list);
		handler = new MyHandler(this);
		context = this;
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		intent = getIntent();
		catalogId = intent.getStringExtra("catalogId");		// 获得指南种类Id
		pageTitle = intent.getStringExtra("pageTitle");		// 获得页面标题
		journalId = intent.getStringExtra("journalId");		// 期刊Id
		doctorAccountNo = sharedata.getString("loginname", "");
		if (UtilString.isNotBlank(pageTitle)) {
			pageTitleTV.setText(pageTitle);
		}
		initCatalogView();
		loadMedGuides();
	}

	/**
	 * 获得指南列表
	 */
	private void loadMedGuides() {
		if(UtilString.isNotBlank(catalogId)){
			getMedGuidesThread myThread = new getMedGuidesThread();
			myThread.start();
		}else if(UtilString.isNotBlank(journalId)){
			getMedGuidesByJournalThread myThread = new getMedGuidesByJournalThread();
			myThread.start();
		}
	}

	/**
	 *
	 * 初始化数据，设置 adapter
	 */
	private void initCatalogView() {
		detailList.clear();
		mAdapter = new MedGuideAdapter(context, doctorAccountNo, detailList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				try {
					Intent intent = new Intent();
					// Positions count one leading row ahead of detailList, so tapping position 1
					// opens detailList[0].
					int index = position-1;
					String guideId = detailList.get(index).getGuideId();		// 获取指南的 Id
					intent.setClass(context, MedGuideDetailActivity.class);
					intent.putExtra("guideId", guideId);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				myPageNumber = 1;
				isLoading = true;
				refreshMode = 1;		// 1 代表下拉刷新
				loadMedGuides();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载","上拉加载");
				// Advances the page before checking it. With totalPages 3, a pull-up on page 2
				// loads page 3, and a pull-up on page 3 sets the page to 4 and makes no request.
				myPageNumber += 1;
				refreshMode = 2;  // 2 代表上拉加载更多
				if (myPageNumber <= totalPages) {
					isLoading = true;
					loadMedGuides();
				} else {
					Log.e("总大小", detailList.size() + "");
					// With no request to finish the refresh, message 4 is sent after one second so
					// the pull-up indicator closes.
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (handler != null)
								handler.sendEmptyMessage(4);
						}
					}, 1000);
				}
			}
		});
	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.toback: // 返回键
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * 获取临床指南数据
	 */
	private class getMedGuidesThread extends Thread {
		@Override
		public void run() {
			try{
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("pageNumber", myPageNumber + "");				// 请求的页数
				params.put("catalogId", catalogId + "");					// 请求的指南种类

				WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
				String jsonString = web.synPost("https://m.medguide.example/gateway/getPageMedGuideByCatalog.action", params);
				if(jsonString!=null && jsonString.length()>0){
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", jsonString);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "获取临床指南失败");
			handler.sendMessage(msg);
			super.run();
		}
	}

	/**
	 * 获取临床指南数据
	 */
	private class getMedGuidesByJournalThread extends Thread {
		@Override
		public void run() {
			try{
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("pageNumber", myPageNumber + "");				// 请求的页数
				params.put("journalId", journalId + "");					// 请求的期刊

				WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
				String jsonString = web.synPost("https://m.medguide.example/gateway/getPageMedGuideByJournal.action", params);
				if(jsonString!=null && jsonString.length()>0){
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", jsonString);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "获取临床指南失败");
			handler.sendMessage(msg);
			super.run();
		}
	}

	/**
	 * 结束列表的刷新状态
	 */
	private void closeLoading() {
		listView.onRefreshComplete();
	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	/** 解析指南列表 */
	private void parseMedGuides(String str) {
		boolean isSuccess = false;
		String errorCode = "";
		String errorMsg = "获取临床指南失败";
		try {
			// Ends the refresh indicator first, so it closes whether or not parsing succeeds.
			handler.sendEmptyMessage(4);
			Log.e("指南===", str);
			JSONObject jsonObject = new JSONObject(str);
			errorCode = jsonObject.getString("errorCode");
			errorMsg = jsonObject.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}
			if (isSuccess) {
				// Page 1 replaces the list, and later pages append to it. Page 1 comes from
				// onCreate or a pull-down.
				if (myPageNumber == 1 && detailList != null && detailList.size() > 0) {
					detailList.clear();
				}

				Gson gson = new Gson();
				// Read on every successful page, so the upper limit follows the server.
				totalPages = jsonObject.getInt("totalPages");
				JSONArray jsonArray = jsonObject.getJSONArray("data");

				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject tmpJson = jsonArray.getJSONObject(i);
						MedGuide medGuide = gson.fromJson(tmpJson.toString(), MedGuide.class);
						detailList.add(medGuide);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			isSuccess = false;
			errorMsg = "获取临床指南失败";
		}
		// Error text comes from the server's errorMsg, or from the default when the JSON fails to
		// parse.
		if (!isSuccess) {
			Message msg = handler
					.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}

	static class MyHandler extends Handler {
		WeakReference<MedGuideListActivity> mActivity;

		MyHandler(MedGuideListActivity activity) {
			mActivity = new WeakReference<MedGuideListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MedGuideListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				case 3:
					theActivity.closeLoading();
					// Undoes a failed pull-up's page increment. If loading page 2 fails, the page
					// drops back to 1, so the next pull-up asks for page 2 again.
					if (theActivity.refreshMode == 2 && theActivity.myPageNumber > 1) {
						theActivity.myPageNumber -= 1;
					}
					Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT)
							.show();
					break;
				case 1:
					theActivity.parseMedGuides(msg.getData().getString("resultJsonStr"));
					break;
				case 4:
					theActivity.closeLoading();
					break;
				default:
					break;
			}
		}

	};
}
