/*
 * Shows article catalogs grouped by department and lets the doctor toggle each catalog as a
 * favourite. onCreate reads the login name from shared preferences and, when the network is
 * available, starts a thread that posts for the catalog list. The reply reaches the UI thread
 * through MyHandler as message 10 (or 11 on error) and is parsed into detailList, which the list
 * adapter shares. Tapping a grid cell sends message 12, which flips the catalog's selected flag
 * locally, stores the catalog id and operation in fields, and starts a second thread that posts
 * the add or delete request from those fields. The reply to that request is discarded.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.AdviceVOList;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyGridView;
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

public class NewsCatalogFilterActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(id = R.id.ll_view_detail)
	private ListView mListView;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;

	private Context context;
	/**
	 * Shared by reference with mAdapter, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	private List<AdviceVOList> detailList = new ArrayList<AdviceVOList>();
	private DetailAdapter mAdapter;
	private String accountNo;
	private SharedPreferences sharedata;
	private MyHandler handler;
	/**
	 * Set on the UI thread by handleCatalogClicked and read later by favoriteCatalogThread when it
	 * runs; opt holds "add" or "delete".
	 */
	private String catalogId = "";
	private String opt = "";
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_catalog_filter);
		context = this;
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		handler = new MyHandler(this);
		mAdapter = new DetailAdapter(context, detailList);
		mListView = findViewById(R.id.ll_view_detail);
		mListView.setAdapter(mAdapter);
		// With no network nothing is requested, the list stays empty and no message is shown.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			getMedicalLiteratureCatalogs();
		}
	}

	@Override
	protected void onDestroy() {
		// loadingDialog comes from BaseActivity; all three dialogs are dismissed before
		// super.onDestroy so none stays attached to the closing window.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	private void getMedicalLiteratureCatalogs() {
		Thread thread = new getMedicalLiteratureCatalogsThread();
		thread.start();
	}

	/**
	 * Searches every department for a catalog whose id equals the argument. The break leaves only
	 * the inner loop, so when the same id appears under several departments the last match is the
	 * one toggled.
	 */
	private void handleCatalogClicked(String catalogId) {
		if (UtilString.isBlank(catalogId)) {
			return;
		}
		AdviceVO findVO = null;
		for (AdviceVOList item : detailList) {
			for (AdviceVO adviceVO : item.getVoList()) {
				if (adviceVO.getAdviceId().equals(catalogId)) {
					findVO = adviceVO;
					break;
				}
			}
		}
		if (findVO == null) {
			return;
		}
		this.catalogId = catalogId;
		// A blank selected flag counts as not yet a favourite, e.g. "" becomes "Y" with opt "add",
		// while any non-blank value becomes "" with opt "delete".
		if (UtilString.isBlank(findVO.getSelected())) {
			findVO.setSelected("Y");
			opt = "add";
		} else {
			findVO.setSelected("");
			opt = "delete";
		}
		Thread thread = new favoriteCatalogThread();
		thread.start();

		// The flag change and redraw happen at once, without waiting for the server.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs on the UI thread via message 10. A reply whose errorCode is not "ACK" shows its
	 * errorMsg and leaves the current list untouched. A missing errorCode key throws and is only
	 * logged.
	 */
	private void afterGetDataSuccess(String reString) {
		if (TextUtils.isEmpty(reString)) {
			return;
		}
		JSONObject json = null;
		try {
			json = new JSONObject(reString);
			String errorCode = json.getString("errorCode");
			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
				Toast.makeText(this, json.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				return;
			}
			// Cleared only after the reply is accepted, so a rejected reply keeps the old list on
			// screen.
			detailList.clear();
			JSONArray array = json.getJSONArray("depts");
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					// A department that fails to parse, for example one lacking a catalogs or
					// deptName key, is skipped while the others are kept.
					try {
						JSONObject obj1 = array.getJSONObject(i);
						AdviceVO vo = null;
						List<AdviceVO> voList = new ArrayList<AdviceVO>();
						JSONArray array1 = obj1.getJSONArray("catalogs");
						if (array1 != null && array1.length() > 0) {
							for (int j = 0; j < array1.length(); j++) {
								JSONObject obj2 = array1.getJSONObject(j);
								vo = new AdviceVO(obj2.getString("catalogName"));
								vo.setAdviceId(obj2.getString("catalogId"));
								vo.setSelected(obj2.getString("selected"));
								voList.add(vo);
							}
						}
						AdviceVOList voList1 = new AdviceVOList(obj1.getString("deptName"), voList);
						detailList.add(voList1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof TextView) {
		} else {
		}
	}

	/**
	 * Bound by name through the click attribute of the back button's ViewInject annotation;
	 * returns RESULT_OK with no data.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	/**
	 * One row per department: its name and a grid of its catalogs.
	 */
	private class DetailAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<AdviceVOList> catalogList;

		DetailAdapter(Context ctx, List<AdviceVOList> list) {
			inflater = LayoutInflater.from(ctx);
			this.catalogList = list;
		}

		@Override
		public int getCount() {
			return catalogList != null ? catalogList.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_article_catalog_filter, null);
				holder = new ViewHolder();
				holder.nameTV = convertView.findViewById(R.id.tv_name);
				holder.itemGV = convertView.findViewById(R.id.gridView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AdviceVOList catalogVO = catalogList.get(position);
			if (catalogVO != null) {
				holder.nameTV.setText(catalogVO.getName());
				final List<AdviceVO> itemList = catalogVO.getVoList();
				// A fresh grid adapter and click listener are made on every bind, so a recycled
				// row always points at the current department's catalogs.
				DoctorAdviceGridAdapter dgAdapter = new DoctorAdviceGridAdapter(context, itemList);
				holder.itemGV.setAdapter(dgAdapter);
				holder.itemGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int itemPosition, long arg3) {
						AdviceVO meVo = itemList.get(itemPosition);
						if (meVo != null) {
							// The tap goes through the handler as message 12 rather than calling
							// handleCatalogClicked directly; only adviceId is used there.
							Message msg = handler.obtainMessage(12);
							msg.getData().putString("title", meVo.getTitle());
							msg.getData().putString("adviceId", meVo.getAdviceId());
							handler.sendMessage(msg);
						}
					}

				});
			}
			return convertView;
		}

	}

	class ViewHolder {
		TextView nameTV;
		MyGridView itemGV;
	}

	/**
	 * Posts the account as a doctor. Any exception sends message 11 with a network error text,
	 * while any returned body, even null, goes out as message 10.
	 */
	private class getMedicalLiteratureCatalogsThread extends Thread {

		@Override
		public void run() {
			super.run();

			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("fromAccountType", "doctor");
				paramsMap.put("fromAccountNo", accountNo);

				String result = WebRequestUtils.getInstance(NewsCatalogFilterActivity.this.getApplicationContext())
						.synPost("https://m.gateway.example/gateway/getMedicalLiteratureCatalogs.action", paramsMap);
				Message msg = handler.obtainMessage(10);
				msg.getData().putString("resultJsonStr", result);
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(11);
			msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
			handler.sendMessage(msg);
		}

	}

	/**
	 * The response is discarded and failures are only logged, so the local toggle is not rolled
	 * back if the request fails.
	 */
	private class favoriteCatalogThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("fromAccountType", "doctor");
				paramsMap.put("fromAccountNo", accountNo);
				paramsMap.put("objectId", catalogId);
				paramsMap.put("favoriteType", "articleCatalog");

				String urlStr = opt.equals("delete") ? "https://m.gateway.example/gateway/delFavorite.action"
						: "https://m.gateway.example/gateway/addFavorite.action";
				WebRequestUtils.getInstance(NewsCatalogFilterActivity.this.getApplicationContext())
						.synPost(urlStr, paramsMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Holds the activity weakly and drops messages once it has been collected.
	 */
	static class MyHandler extends Handler {
		WeakReference<NewsCatalogFilterActivity> mActivity;

		MyHandler(NewsCatalogFilterActivity activity) {
			mActivity = new WeakReference<NewsCatalogFilterActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewsCatalogFilterActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 10:
				// 数据获取成功
				activity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 11:
				Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 12:
				String title = msg.getData().getString("title");
				activity.handleCatalogClicked(msg.getData().getString("adviceId"));
				break;
			}
		}
	}
}
