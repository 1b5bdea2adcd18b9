/*
 * Shows a patient's test results in menu tabs and loads them page by page from a web endpoint on
 * worker threads into two pull-to-refresh lists. The startup businessType or a tab tap sets
 * currentPage and subType; loadByPage then resets the page counters and starts a
 * GetJCReportThread. The thread posts the reply to MyHandler, which parses it on the main thread
 * through afterLoadDataSuccess. Tab 0 fills sheetList and every other tab fills geneticList.
 * Pull-down reloads page one, pull-up requests the next page up to the stored page count, and
 * tapping a row opens a detail screen or a web page.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.TestReportVO;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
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

public class TestReportActivity extends BaseActivity {

	private Intent intent;
	private Context context;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView gobackIV;
	@ViewInject(click = "click", id = R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click = "click", id = R.id.rl_menu2)
	private RelativeLayout radio2;
	@ViewInject(click = "click", id = R.id.rl_menu3)
	private RelativeLayout radio3;
	@ViewInject(click = "click", id = R.id.rl_search)
	private RelativeLayout searchRL;
	private List<RelativeLayout> radioList;
	private List<TextView> menuTextList;
	private List<View> radioLineList;
	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id = R.id.tv_menu_text3)
	private TextView menuText3;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.select_iv_3)
	private View selectIV3;
	@ViewInject(id = R.id.listview)
	private PullToRefreshListView mListView;
	private List<TestReportVO> sheetList;
	private DetailAdapter sheetAdapter;
	@ViewInject(id = R.id.lv_order)
	private PullToRefreshListView orderLV;
	private List<TestReportVO> geneticList;
	private DetailAdapter geneticAdapter;
	@ViewInject(id = R.id.rl_sheet)
	private RelativeLayout sheetRL;
	@ViewInject(id = R.id.ll_select_ivs)
	private LinearLayout selectMenuLL;
	@ViewInject(id = R.id.rl_genetic)
	private RelativeLayout geneticRL;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	/**
	 * Set before a load starts and cleared by the worker thread once its request returns or
	 * throws; loadingData starts no new thread while it is true.
	 */
	private boolean isLoading;
	private MyHandler handler;
	private SharedPreferences sharedata;
	private String accountNo;
	private String patientAccountNo;
	private String businessType;
	/**
	 * Page count from the latest successful reply, copied into sheetTotalPages or
	 * geneticTotalPages depending on the current tab.
	 */
	private int totalPages = 0;
	private int pageSize;
	/**
	 * Page sent in the next request. Pull-up copies the tab's own counter into it, and every reset
	 * sets it back to 1, which also makes afterLoadDataSuccess clear the target list before adding
	 * rows.
	 */
	private int pageNumber = 1;
	private int geneticTotalPages = 0;
	private int sheetTotalPages = 0;
	private int geneticPageNumber = 1;
	private int sheetPageNumber = 1;
	/**
	 * Request filter for the current tab: 101 for tab 0, 102 for tab 1, 103 for tab 2. Each worker
	 * thread captures it, and MyHandler compares the reply's copy with the current value.
	 */
	private Integer subType = 101;
	/**
	 * Index of the selected tab; it picks the highlighted menu item, the visible container and the
	 * list that receives loaded rows.
	 */
	private int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_report);
		intent = getIntent();
		context = this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		businessType = getIntent().getStringExtra("businessType");//业务类型
		pageNumber = 1;
		pageSize = 10;
		isLoading = false;
		initMenuView();
		initListView();
		// A "geneticTestingOrder" business type opens on the second tab with subType 102; any
		// other value, or none, opens the first tab with 101. The tab has to be set before
		// loadByPage, which colours the menu from currentPage and starts the request.
		if (businessType != null && businessType.equals("geneticTestingOrder")) {//基因检测订单
			subType = 102;
			currentPage = 1;
		} else {
			subType = 101;
			currentPage = 0;
		}
		loadByPage();
		initBigFontViews();
		displayBigFont(true);
	}

	private void initBigFontViews() {
		// Refills the base class's view list with the first two menu labels before displayBigFont
		// runs.
		viewVOList.clear();
		genViewVO(R.id.tv_menu_text1, 18, 15);
		genViewVO(R.id.tv_menu_text2, 18, 15);
	}

	/**
	 * Does nothing when there is no network or a load is already running, so repeated tab taps do
	 * not start parallel requests; otherwise it shows the loading dialog and starts a worker
	 * thread.
	 */
	private void loadingData() {
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			return;
		}
		if (!isLoading) {
			isLoading = true;
			showLoadingDialog("加载中");
			new GetJCReportThread().start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 27 with RESULT_OK passes the returned intent up to this screen's own caller
		// and closes; other codes or results are ignored.
		switch (requestCode) {
			case 27:
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
		}
	}

	/**
	 * Holds the activity only through a weak reference, so a queued message does not keep a closed
	 * screen alive; once the reference is cleared, messages are dropped. Every message first hides
	 * the loading dialog.
	 */
	static class MyHandler extends Handler {
		WeakReference<TestReportActivity> mActivity;

		MyHandler(TestReportActivity activity) {
			mActivity = new WeakReference<TestReportActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final TestReportActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			activity.hideLoadingDialog();
			Bundle data;
			switch (msg.what) {
				case 1:
					activity.showListView();
					break;
				case 2:
					activity.showEmptyRL();
					break;
				// A reply tagged with a subType other than the current one belongs to a tab the
				// user has left, so it is discarded and the current tab is reloaded. For example,
				// a 101 reply that arrives after tab 3 was tapped (subType 103) starts a fresh 103
				// request.
				case 5:
					data = msg.getData();
					if (data.getInt("subType") != activity.subType.intValue()) {
						activity.loadByPage();
						break;
					}
					String resultJsonStr = data.getString("resultJsonStr");
					activity.afterLoadDataSuccess(resultJsonStr);
					break;
				// Messages 4 and 7 stop the refresh animation on the first and second list;
				// message 99 shows its "errorMsg" text in a toast.
				case 4:
					activity.closeLoadingRL();
					break;
				case 7:
					activity.closeOrderLoadingRL();
					break;
				case 99:
					data = msg.getData();
					String errorMsg = data.getString("errorMsg");
					activity.showToast(errorMsg);
					break;
				default:
					break;
			}
		}
	}

	private void showEmptyRL() {
		mListView.onRefreshComplete();
		hideLoadingDialog();

	}

	private void showListView() {
		hideLoadingDialog();
		synchronized (sheetList) {
			emptyRL.setVisibility(View.GONE);
			sheetAdapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}
	}

	private void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs on the main thread for message 5. Only errorCode "ACK" counts as success: each entry of
	 * "data" is parsed with Gson, null results are skipped, and the rows go to the current tab's
	 * list. Any other code shows the server's errorMsg, and any parse error shows a fixed network
	 * message, both through message 99.
	 */
	private void afterLoadDataSuccess(String jsonStr) {
		Log.e("收到明细列表", jsonStr);
		String errorMsg;
		try {
			JSONObject allData = new JSONObject(jsonStr);
			String errorCode = allData.getString("errorCode");
			errorMsg = allData.getString("errorMsg");
			if ("ACK".equals(errorCode)) {
				JSONArray jsonArray = allData.getJSONArray("data");
				totalPages = allData.getInt("totalPages");
				List<TestReportVO> fixBalanceList = new ArrayList<TestReportVO>();
				Gson gson = new Gson();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					TestReportVO testReportVO = gson.fromJson(object.toString(), TestReportVO.class);
					if (testReportVO != null)
						fixBalanceList.add(testReportVO);
				}
				// Tab 0 owns sheetList and sheetTotalPages. Tabs 1 and 2 both write geneticList
				// and geneticTotalPages, so a page-one result from tab 2 replaces the rows loaded
				// for tab 1.
				if (currentPage == 0) {
					sheetTotalPages = totalPages;
					if (pageNumber == 1)
						sheetList.clear();
					sheetList.addAll(fixBalanceList);
					sheetAdapter.notifyDataSetChanged();
					handler.sendEmptyMessage(4);
				} else {
					geneticTotalPages = totalPages;
					if (pageNumber == 1)
						geneticList.clear();
					geneticList.addAll(fixBalanceList);
					geneticAdapter.notifyDataSetChanged();
					handler.sendEmptyMessage(7);
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = "网络异常，请稍后重试。";
		}
		// Reached only on failure, because the success path returns above.
		Message msg = handler.obtainMessage(99);
		Bundle data = msg.getData();
		data.putString("errorMsg", errorMsg);
		handler.sendMessage(msg);
	}

	private void closeLoadingRL() {
		mListView.onRefreshComplete();
	}

	private void closeOrderLoadingRL() {
		orderLV.onRefreshComplete();
	}

	/**
	 * Bound through the click attribute of the ViewInject annotations. Each tab sets currentPage
	 * and subType together before reloading from page one; the back arrow just closes the screen.
	 */
	public void click(View view) {
		switch (view.getId()) {
			case R.id.toback:
				finish();
				break;
			case R.id.rl_menu1://检验报告
				currentPage = 0;
				subType = 101;
				loadByPage();
				break;
			case R.id.rl_menu2://基因检测
				currentPage = 1;
				subType = 102;
				loadByPage();
				break;
			case R.id.rl_menu3:
				currentPage = 2;
				subType = 103;
				loadByPage();
				break;
			default:
				break;
		}
	}

	/**
	 * Colours the menu first, then resets all three page counters to 1, so the reply clears the
	 * target list instead of appending to it.
	 */
	private void loadByPage() {
		changeMenu();
		pageNumber = 1;
		sheetPageNumber = 1;
		geneticPageNumber = 1;
		loadingData();
	}

	/**
	 * Colours the label and underline at index currentPage and resets the others, using the lists
	 * built in initMenuView, so that method has to run first. Tab 0 shows the sheet container; any
	 * other tab shows the genetic container.
	 */
	private void changeMenu() {
		int selectColor = getResources().getColor(R.color.green_default);
		int normalColor = getResources().getColor(R.color.news_title_color);
		for (int i = 0; i < menuTextList.size(); i++) {
			TextView textView = menuTextList.get(i);
			if (i == currentPage) {
				textView.setTextColor(selectColor);
			} else {
				textView.setTextColor(normalColor);
			}
		}
		for (int i = 0; i < radioLineList.size(); i++) {
			View view = radioLineList.get(i);
			if (i == currentPage) {
				view.setBackgroundColor(selectColor);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		if (currentPage == 0) {
			sheetRL.setVisibility(View.VISIBLE);
			geneticRL.setVisibility(View.GONE);
		} else {
			sheetRL.setVisibility(View.GONE);
			geneticRL.setVisibility(View.VISIBLE);
		}
	}

	private void initListView() {
		sheetList = new ArrayList<TestReportVO>();
		sheetAdapter = new DetailAdapter(context, sheetList);
		mListView.setAdapter(sheetAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
				// When the list has rows, the reported position is one above the row index, so one
				// is subtracted: tapping the first row reports 1 and reads sheetList.get(0).
				int pos = position;
				if (sheetList != null && sheetList.size() > 0)
					pos = position - 1;
				TestReportVO vo = sheetList.get(pos);
				if (vo != null) {
					Long parentId = vo.getParentId();
					String pageUrl = vo.getItemUrl();
					Long itemId1 = vo.getItemId();
					String itemStatus = vo.getItemStatus();
					gotoDoctorInquirySheetDetail(parentId + "", pageUrl, itemId1, itemStatus, vo.getGenReport());
				}
			}
		});
		mListView.setMode(PullToRefreshBase.Mode.BOTH);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down resets to page one and starts a thread directly, without the network
				// check or the isLoading guard in loadingData.
				pageNumber = 1;
				sheetPageNumber = 1;
				isLoading = true;
				new GetJCReportThread().start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载", "上拉加载");
				// Advances the sheet counter and loads that page only while it does not exceed
				// sheetTotalPages. Past the end it only stops the refresh animation a second later
				// through message 4. With 3 total pages, pulls ask for pages 2 and 3, and the next
				// pull (counter 4) loads nothing.
				sheetPageNumber++;
				if (sheetPageNumber <= sheetTotalPages) {
					isLoading = true;
					pageNumber = sheetPageNumber;
					new GetJCReportThread().start();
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

		geneticList = new ArrayList<TestReportVO>();
		geneticAdapter = new DetailAdapter(context, geneticList);
		orderLV.setAdapter(geneticAdapter);
		orderLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId) {
				int pos = position;
				if (geneticList != null && geneticList.size() > 0)
					pos = position - 1;
				TestReportVO vo = geneticList.get(pos);
				// Rows without a non-blank item URL open nothing. URLs containing "pdf.html" have
				// one host name replaced with another before the web page opens without sharing.
				if (vo != null && UtilString.isNotBlank(vo.getItemUrl())) {
					vo.getParentId();
					String pageUrl = vo.getItemUrl();
					if(pageUrl != null && pageUrl.indexOf("pdf.html") >= 0){
						pageUrl = pageUrl.replace("image.doctor-app.example","m.doctor-app.example");
					}
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("pageUrl", pageUrl);
					intent.putExtra("needShare", false);
					startActivity(intent);
				}
			}
		});
		orderLV.setMode(PullToRefreshBase.Mode.BOTH);
		orderLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Unlike the first list's handlers, these pull handlers do not set isLoading.
				geneticPageNumber = 1;
				pageNumber = 1;
				new GetJCReportThread().start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载", "上拉加载");
				geneticPageNumber++;
				if (geneticPageNumber <= geneticTotalPages) {
					pageNumber = geneticPageNumber;
					new GetJCReportThread().start();
				} else {
					orderLV.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(7);
						}
					}, 1000);
				}
			}
		});
	}

	private class GetJCReportThread extends Thread {
		/**
		 * Captured when the thread object is built on the main thread, so the request and the tag
		 * on its reply keep the tab that was active then, even if the user switches tabs
		 * meanwhile.
		 */
		private final int requestSubType = subType;

		@Override
		public void run() {
			String resultJsonStr = null;
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);//doctorAccountNo
				params.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
				params.put("pageNumber", "" + pageNumber);
				params.put("pageSize", "" + pageSize);
				params.put("subType", "" + String.valueOf(requestSubType));
				WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
				String url = "https://m.doctor-app.example/gateway/getJCResultList.action";
				resultJsonStr = web.synPost(url, params);
				isLoading = false;
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(5);
					Bundle data = msg.getData();
					data.putString("resultJsonStr", resultJsonStr);
					data.putInt("subType", requestSubType);
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(4);
				}
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				handler.sendEmptyMessage(4);
			}
			super.run();
		}
	}

	/**
	 * Returns at once when pageUrl is null or empty. A null itemId or itemStatus is sent as an
	 * empty string and a null genReport as 0, with "completed" always true.
	 */
	private void gotoDoctorInquirySheetDetail(String sheetId, String pageUrl, Long itemId1, String itemStatus, Integer genReport) {
		if (TextUtils.isEmpty(pageUrl))
			return;
		Intent intent = new Intent();
		intent.setClass(context, com.cyvonor.doctor.activity.DoctorInquirySheetSendActivity.class);
		intent.putExtra("patientAccountNo", patientAccountNo);
		intent.putExtra("title", "");
		intent.putExtra("sheetId", sheetId);
		intent.putExtra("pageUrl", pageUrl);
		intent.putExtra("itemId", itemId1 != null ? (itemId1 + "") : "");
		intent.putExtra("itemStatus", itemStatus != null ? (itemStatus + "") : "");
		intent.putExtra("completed", true);
		intent.putExtra("genReport", genReport != null ? genReport.intValue() : 0);
		context.startActivity(intent);
	}

	/**
	 * The three lists share their index order with currentPage, so index 0 is the first tab's
	 * radio, label and underline.
	 */
	private void initMenuView() {
		radioList = new ArrayList<RelativeLayout>();
		radioList.add(radio1);
		radioList.add(radio2);
		radioList.add(radio3);
		menuTextList = new ArrayList<TextView>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		menuTextList.add(menuText3);
		radioLineList = new ArrayList<View>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		radioLineList.add(selectIV3);
	}

	/**
	 * Caches a row's three text views in the row's tag, so recycled rows skip the lookups.
	 */
	class ViewHolder {
		TextView dateTV;// 时间
		TextView nameTV;// 名称
		TextView orderStatusTV;// 订单状态
	}

	private class DetailAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<TestReportVO> balanceList;

		DetailAdapter(Context context, List<TestReportVO> list) {
			inflater = LayoutInflater.from(context);
			balanceList = list;
		}

		@Override
		public int getCount() {
			if (balanceList != null)
				return balanceList.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Row views are reused through the ViewHolder tag. The date line joins full name and item
		 * date with a dot. The status text is green for "paid" or "consume" and red for any other
		 * non-null status; with a null status the recycled view keeps its previous colour.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_test_report_item, null);
				holder = new ViewHolder();
				holder.dateTV = convertView.findViewById(R.id.date_tv);
				holder.nameTV = convertView.findViewById(R.id.tv_name);
				holder.orderStatusTV = convertView.findViewById(R.id.order_status_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TestReportVO testReportVO = balanceList.get(position);
			if (testReportVO != null) {
				holder.nameTV.setText(testReportVO.getName() != null ? testReportVO.getName() : "");
				holder.orderStatusTV.setText(testReportVO.getStatusName() != null ? testReportVO.getStatusName() : "");
				holder.dateTV.setText(testReportVO.getFullName() + "·" + testReportVO.getItemDate());
				if (testReportVO.getItemStatus() != null) {
					if (testReportVO.getItemStatus().equals("paid") || testReportVO.getItemStatus().equals("consume"))
						holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.green_default));
					else
						holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
				}
			}
			return convertView;
		}

	}

}
