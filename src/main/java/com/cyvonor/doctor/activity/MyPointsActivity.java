/*
 * Shows a doctor's points balance and a paged list of points records. Three tabs filter the list
 * by status, and a button opens the points mall in a web view. Each network call runs on its own
 * worker thread, which posts the raw JSON response to MyHandler. The handler runs on the main
 * thread and passes the response to the matching parse method, which updates the views. The fields
 * myPageNumber, status and totalPages are shared: the listeners set them, the worker threads read
 * them when building request parameters, and the records parse step writes totalPages.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.PointsRecord;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.util.WebRequestUtils;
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

public class MyPointsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Login name read from the "data" preferences, or an empty string if none is stored; it is
	 * sent as fromAccountNo in every request and in the mall URL.
	 */
	private String accountNo;
	@ViewInject(id = R.id.lv_reward)
	private PullToRefreshListView recordsLV;
	private MyPointsActivity.MyHandler handler;
	private Context context;
	private SharedPreferences sp;
	private RewardAdapter adapter;
	@ViewInject(id = R.id.tv_points_title)
	private TextView pointsTitleTV;
	@ViewInject(id = R.id.tv_points_expired_tips)
	private TextView expiredTipsTV;
	@ViewInject(id = R.id.rl_menu1,click="click")
	private RelativeLayout radio1;
	@ViewInject(id = R.id.rl_menu2,click="click")
	private RelativeLayout radio2;
	@ViewInject(id = R.id.rl_menu3,click="click")
	private RelativeLayout radio3;

	/**
	 * Index 0 to 2 of the selected tab; changeMenu highlights the text and underline at this index
	 * of menuTextList and radioLineList.
	 */
	private int currentPage = 0;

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

	@ViewInject(id = R.id.tv_points)
	private TextView pointsTV;

	@ViewInject(id = R.id.rl_use, click = "click")
	private RelativeLayout useRL;
	@ViewInject(id = R.id.rl_title,click="click")
	private RelativeLayout titleRL;

	@ViewInject(id = R.id.rl_ern, click = "click")
	private RelativeLayout ernRL;

	/**
	 * The three tab layouts, in the same order as currentPage, menuTextList and radioLineList.
	 */
	private List<RelativeLayout> radioList;

	private List<TextView> menuTextList;

	private List<View> radioLineList;
	
	@ViewInject(id = R.id.toback,click = "click")
	private ImageView goBackIv;

	/** 每页条数 **/
	private int pageSize;
	/** 当前页码 **/
	private int pageNumber;
	private int totalCount;

	/**
	 * This same list instance backs RewardAdapter, so changes show only after notifyDataSetChanged
	 * is called.
	 */
	private List<PointsRecord> recordList = new ArrayList<PointsRecord>();
	/**
	 * Taken from the last records response; it starts at 0, so a pull-up before any response never
	 * sends a request.
	 */
	private int totalPages = 0;
	/**
	 * One-based page number sent as pageNumber; pull-down and tab changes reset it to 1 so the
	 * next response replaces the list instead of appending to it.
	 */
	private int myPageNumber = 1;
	private boolean isLoading;
	private int refreshMode = 1;

	/**
	 * Null for the first tab, which is sent as an empty string; 0 and 1 for the second and third
	 * tabs.
	 */
	private Integer status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.setTranslucentStatus(this);
		setContentView(R.layout.activity_mypoints);
		context = this;
		// The handler keeps only a weak reference to this activity, so queued messages from worker
		// threads do not hold a finished screen.
		handler = new MyPointsActivity.MyHandler(this);
		sp = getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sp.getString("loginname", "");
		
		pointsTitleTV.getPaint().setFakeBoldText(true);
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
		adapter = new RewardAdapter(context, recordList);
		recordsLV.setAdapter(adapter);
		// Only the pull-from-end gesture is enabled, so further pages are loaded through
		// onPullUpToRefresh.
		recordsLV.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		recordsLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				myPageNumber = 1;
				isLoading = true;
				refreshMode = 1;
				loadRecords();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载", "上拉加载");
				// The page is incremented before the check. For example, with totalPages 3, a pull
				// from page 2 gives 3, which is at most 3, so it loads. A pull from page 3 gives
				// 4, so no request is sent and the indicator is closed after 1.5 seconds.
				myPageNumber += 1;
				refreshMode = 2;
				if (myPageNumber <= totalPages) {
					isLoading = true;
					loadRecords();
				} else {
					// The close goes through the handler so that onRefreshComplete runs on the
					// main thread after a short visible delay.
					recordsLV.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(MyHandler.CLOSE_LOADING);
						}
					}, 1500);
				}
			}
		});
		// The first load uses page 1 and a null status, which is the first tab.
		loadRecords();

	}

	/**
	 * Starts a fresh thread on each call; the result arrives later as a LoadPointsRecords or
	 * NetworkException message.
	 */
	private void loadRecords() {
		new GetPointsThread().start();
	}

	@Override
	protected void onResume() {
		// Reloads the balance every time the screen is shown again, for example after returning
		// from the mall or from PointsItemActivity.
		new GetPointsInfoThread().start();
		super.onResume();
	}

	/**
	 * Renders recordList rows as name, issue time and a signed amount; it shares the list instance
	 * with the activity.
	 */
	private class RewardAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<PointsRecord> mList;
		private Context context;

		RewardAdapter(Context context, List<PointsRecord> list) {
			this.inflater = LayoutInflater.from(context);
			this.mList = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			if (mList != null) {
				return mList.size();
			}
			return 0;
		}

		@Override
		public PointsRecord getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PointsRecord record = mList.get(position);
			// A new row is inflated for every position instead of reusing convertView.
			convertView = inflater.inflate(R.layout.adapter_points_record, null);
			((TextView) convertView.findViewById(R.id.balance_detail_name))
					.setText(record.getName());
			((TextView) convertView.findViewById(R.id.balance_detail_time))
					.setText("发放时间：" + record.getCreatedOn());
			((TextView) convertView.findViewById(R.id.balance_detail_amount))
					.setText((record.getOptType().equals("plus") ? "+" : "-")
							+ record.getPoints());
			return convertView;
		}
	}

	/**
	 * Ends the pull-to-refresh indicator; it is called after records load, on a network error, and
	 * on CLOSE_LOADING.
	 */
	private void closeLoading() {
		recordsLV.onRefreshComplete();
	}

	/**
	 * Reads totalPages and the "data" array, then converts each element to a PointsRecord with
	 * Gson. If any read or conversion throws, the stack trace is printed and notifyDataSetChanged
	 * is skipped.
	 */
	private void afterLoadPointsRecords(String response) {
		try {
			JSONObject jo = new JSONObject(response);
			totalPages = jo.getInt("totalPages");
			JSONArray itemArray = jo.getJSONArray("data");
			// Page 1 replaces the list and later pages append to it.
			if (myPageNumber == 1) {
				recordList.clear();
			}
			if (itemArray != null && itemArray.length() > 0) {
				PointsRecord record;
				Gson gson = new Gson();
				for (int i = 0; i < itemArray.length(); i++) {
					record = gson.fromJson(itemArray.getJSONObject(i)
							.toString(), PointsRecord.class);
					recordList.add(record);
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every field is read before any view is set, so a missing or non-numeric key leaves both the
	 * balance and the expiry tip unchanged.
	 */
	private void afterLoadPointsInfo(String response) {
		try {
			JSONObject jo = new JSONObject(response);
			Long accountPoints = jo.getLong("accountPoints");
			Long totalPoints = jo.getLong("totalPoints");
			Long usedPoints = jo.getLong("usedPoints");
			String rateDesc = jo.getString("rateDesc");
			String expiredDesc = jo.getString("expiredDesc");
			pointsTV.setText(accountPoints + "");
			expiredTipsTV.setText(expiredDesc != null ? expiredDesc : "");
			JSONArray itemArray = jo.getJSONArray("items");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads myPageNumber and status when the thread runs, not when it is created. The blocking
	 * post runs off the main thread.
	 */
	private class GetPointsThread extends Thread {
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("fromAccountType", "doctor");
				// A null status becomes an empty string; otherwise the number is sent as text,
				// such as "0" or "1".
				params.put("status",status!=null?(""+String.valueOf(status)):"");
				params.put("pageNumber", (myPageNumber) + "");
				String response = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://points.example/gateway/getDoctorPointRecords.action", params);
				Log.d("请求返回", response);
				Message message = handler
						.obtainMessage(MyHandler.LoadPointsRecords);
				message.getData().putString("resultJsonStr", response);
				handler.sendMessage(message);
				} catch (Exception e) {
				e.printStackTrace();
				Message message = handler
						.obtainMessage(MyHandler.NetworkException);
				message.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Requests a business access token for pointsExchange; afterRequestToken uses the response to
	 * open the mall.
	 */
	private class requestAccessTokenThread extends Thread {
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("fromAccountType", "doctor");
				params.put("busiType", "pointsExchange");
				String response = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://points.example/gateway/requestBusiAccessToken.action", params);
				Message message = handler
						.obtainMessage(MyHandler.RequestAccessToken);
				message.getData().putString("resultJsonStr", response);
				handler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				Message message = handler
						.obtainMessage(MyHandler.NetworkException);
				message.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Fetches the balance summary that afterLoadPointsInfo displays.
	 */
	private class GetPointsInfoThread extends Thread {
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("fromAccountType", "doctor");
				String response = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://points.example/gateway/getDoctorPointsItems.action", params);
				Log.d("请求返回", response);
				Message message = handler
						.obtainMessage(MyHandler.LoadPointsInfo);
				message.getData().putString("resultJsonStr", response);
				handler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
				Message message = handler
						.obtainMessage(MyHandler.NetworkException);
				message.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * This class is static and reaches the activity only through a weak reference, so a late
	 * message after the activity is collected is dropped.
	 */
	static class MyHandler extends Handler {
		public static final int RequestAccessToken = 4;

		public static final int LoadPointsInfo = 3;
		public static final int LoadPointsRecords = 1;
		public static final int NetworkException = 2;
		/** 关闭上拉加载的进度 */
		public static final int CLOSE_LOADING = 99;

		WeakReference<MyPointsActivity> mActivity;

		MyHandler(MyPointsActivity activity) {
			mActivity = new WeakReference<MyPointsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MyPointsActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			try {
				// Every message hides the loading dialog, though only requestAccessToken shows
				// one. Exceptions from hiding are printed and otherwise ignored.
				theActivity.hideLoadingDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Codes: 1 is records, 2 is network error, 3 is balance, 4 is token, and 99 closes the
			// pull-up indicator.
			switch (msg.what) {
			case LoadPointsRecords:
				theActivity.afterLoadPointsRecords(msg.getData().getString(
						"resultJsonStr"));
				theActivity.closeLoading();
				break;
			case LoadPointsInfo:
				theActivity.afterLoadPointsInfo(msg.getData().getString(
						"resultJsonStr"));
				break;
			case RequestAccessToken:
				theActivity.afterRequestToken(msg.getData().getString(
						"resultJsonStr"));
				break;
			case NetworkException:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"),
						Toast.LENGTH_SHORT).show();
				theActivity.closeLoading();
				break;
			case CLOSE_LOADING:
				theActivity.closeLoading();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * This is the target named in the click attributes of the ViewInject annotations. The tab
	 * cases set the status filter and reset to page 1 before changeMenu reloads.
	 */
	public void click(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.rl_use:
			requestAccessToken();
			break;
		case R.id.rl_ern:
			intent = new Intent();
			intent.setClass(context, PointsItemActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_menu1:
			currentPage = 0;
			status=null;
			myPageNumber = 1;
			changeMenu();
			break;
		case R.id.rl_menu2:
			currentPage = 1;
			status=0;
			myPageNumber = 1;
			changeMenu();
			break;
		case R.id.rl_menu3:
			currentPage = 2;
			status=1;
			myPageNumber = 1;
			changeMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Colours the tab at currentPage green and the others gray, and gives only its underline a
	 * colour. For example, currentPage 1 highlights the second text and line. It then reloads
	 * records with the new status.
	 */
	private void changeMenu() {
		int green = getResources().getColor(R.color.green_default);
		int grayBG = getResources().getColor(R.color.news_title_color);
		for (int i = 0; i < menuTextList.size(); i++) {
			TextView tv = menuTextList.get(i);
			if (i == currentPage) {
				tv.setTextColor(green);
			} else {
				tv.setTextColor(grayBG);
			}
		}
		for (int i = 0; i < radioLineList.size(); i++) {
			View v = radioLineList.get(i);
			if (i == currentPage) {
				v.setBackgroundColor(green);
			} else {
				v.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		loadRecords();
	}

	/**
	 * Only an errorCode of "ACK" opens the mall; "result" holds the token, which is added to the
	 * URL with the account number and busiType. A response without errorMsg throws before the
	 * check, so nothing opens.
	 */
	private void afterRequestToken(String response) {
		try {
			JSONObject jo = new JSONObject(response);
			String errorCode = jo.getString("errorCode");
			String errorMsg = jo.getString("errorMsg");
			if (errorCode.equals("ACK")) {
				String accessToken = jo.getString("result");
				String url = "https://points.example/web/mall/points"
						+ "?fromAccountType=doctor";
				url = url + "&fromAccountNo=" + accountNo;
				url = url + "&accessToken=" + accessToken;
				url = url + "&busiType=pointsExchange";
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("pageUrl", url);
				intent.putExtra("needShare", false);
				intent.putExtra("title", "积分商城");
				intent.putExtra("fromPage", "myPoints");
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog stays up until the handler receives the token result or a network error.
	 */
	private void requestAccessToken() {
		showLoadingDialog("");
		new requestAccessTokenThread().start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
}
