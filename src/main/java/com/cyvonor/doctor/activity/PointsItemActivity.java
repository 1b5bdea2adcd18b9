/*
 * Shows the logged-in doctor's points records in a list. onCreate binds an adapter to the shared
 * recordList and starts GetPointsInfoThread, which posts the account number to the points endpoint
 * off the main thread. That thread hands MyHandler either the JSON reply (what 3) or an error text
 * (what 2). The handler runs on the main thread and either shows the error as a toast or calls
 * afterLoadPointsInfo, which refills recordList from the reply's items array and tells the adapter
 * to redraw.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.cyvonor.model.PointsItem;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointsItemActivity extends BaseActivity implements View.OnClickListener {
	private Context context;

	@ViewInject(id = R.id.tv_points_title)
	private TextView pointsTitleTV;
	/**
	 * The annotation routes taps on this view to the click(View) method by its name.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	@ViewInject(click = "click", id = R.id.rl_title)
	private RelativeLayout titleRL;
	@ViewInject(id = R.id.lv_reward)
	private ListView recordsLV;

	private String accountNo;
	private SharedPreferences preferences;

	private RewardAdapter adapter;
	private List<PointsItem> recordList = new ArrayList<PointsItem>();
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_points_item);
		context = this;
		// The handler is built here on the main thread, so its messages are handled on the main
		// looper even though they are sent from the worker thread.
		handler = new MyHandler(this);

		preferences = getSharedPreferences("data", MODE_PRIVATE);
		// If no login name was saved, the empty default is what gets sent as fromAccountNo.
		accountNo = preferences.getString("loginname", "");

		pointsTitleTV.getPaint().setFakeBoldText(true);

		// The adapter keeps a reference to recordList itself, so clearing and refilling that list
		// is what changes the rows.
		adapter = new RewardAdapter(context, recordList);
		recordsLV.setAdapter(adapter);

		new GetPointsInfoThread().start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void afterLoadPointsInfo(String resultJsonStr) {

		try {
			JSONObject obj = new JSONObject(resultJsonStr);
			// getJSONArray throws when "items" is absent, which jumps to the catch before
			// recordList is cleared, so the previous rows stay.
			JSONArray detailJsonArrays = obj.getJSONArray("items");
			JSONObject giftObj = null;

			recordList.clear();
			if (detailJsonArrays != null && detailJsonArrays.length() > 0) {
				Gson gson = new Gson();
				PointsItem pointsItem;
				for (int i = 0; i < detailJsonArrays.length(); i++) {
					giftObj = detailJsonArrays.getJSONObject(i);
					// Each array element is turned back into JSON text and mapped onto a
					// PointsItem by Gson.
					pointsItem = gson.fromJson(giftObj.toString(),PointsItem.class);
					recordList.add(pointsItem);

				}
			}
			adapter.notifyDataSetChanged();
			// Passes the list view and adapter to the inherited resetListViewHeightLayoutV2 once
			// the data has changed.
			resetListViewHeightLayoutV2(recordsLV, adapter, 0, false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the back arrow finishes the activity; taps on the title bar, also routed here, match no
	 * case.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

	/**
	 * 弱引用持有Activity的Handler，防止内存泄漏
	 */
	static class MyHandler extends Handler {
		WeakReference<PointsItemActivity> mActivity;

		MyHandler(PointsItemActivity activity) {
			mActivity = new WeakReference<PointsItemActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the activity has already been garbage-collected, the message is dropped.
			PointsItemActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 2:
				Toast.makeText(theActivity,
						msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				theActivity.afterLoadPointsInfo(msg.getData().getString(
						"resultJsonStr"));
				break;

			default:
				break;
			}

		}
	}

	private class RewardAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<PointsItem> mList;

		RewardAdapter(Context context, List<PointsItem> list) {
			inflater = LayoutInflater.from(context);
			this.mList = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			if (null != mList) {
				return mList.size();
			}
			return 0;
		}

		@Override
		public PointsItem getItem(int position) {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			PointsItem pointsItem = mList.get(position);
			// A new row view is inflated on every call; convertView is not reused.
			convertView = inflater.inflate(R.layout.adapter_points_item, null);

			TextView nameTV = (TextView) convertView
					.findViewById(R.id.balance_detail_name);
			TextView countTV = (TextView) convertView
					.findViewById(R.id.balance_detail_amount);
			TextView dateTV = (TextView) convertView
					.findViewById(R.id.balance_detail_time);

			View lineV = convertView.findViewById(R.id.v_line);
			nameTV.setText(pointsItem.getName());
			dateTV.setText(pointsItem.getDescription());

			// For example, an item with 5 points shows "+5积分".
			countTV.setText("+" + pointsItem.getPoints() + "积分");

			// The divider shows under every row except the last: with three items, rows 0 and 1
			// show it and row 2 hides it.
			if (position < (mList.size() - 1)) {
				lineV.setVisibility(View.VISIBLE);
			} else {
				lineV.setVisibility(View.GONE);
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	private class GetPointsInfoThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", accountNo);
				map.put("fromAccountType", "doctor");

				String url = "https://m.clinic.example/gateway/getDoctorPointsItems.action";
				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(url, map);
				Log.d("请求返回", resultJsonStr);
				// Message 3 carries the raw reply to afterLoadPointsInfo. Any exception while
				// building or sending the request goes to the catch, which sends message 2 with a
				// fixed network-error text shown as a toast.
				Message msg0 = handler.obtainMessage(3);
				msg0.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg0);

			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
		}
	}

}
