/*
 * Lets a doctor pick a disease-manual catalog and hands its id and name back to the calling
 * screen. onCreate builds the list adapter over top1List and starts a worker thread that posts the
 * doctor's login name to the catalog gateway. The thread passes the reply to MyHandler, which runs
 * on the main thread, and parseCatalogs fills top1List from the JSON and refreshes the adapter.
 * Network and parse failures both go through handler message 3, which shows a toast. Tapping a row
 * sets RESULT_OK with the catalog extras and closes the screen.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.CatalogListAdapter;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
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
 * 诊疗手册分诊科室
 */
public class DiseaseManualDeptsActivity extends BaseActivity {

	@ViewInject(id = R.id.main_rl)
	private RelativeLayout mainRL;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	@ViewInject(id = R.id.lv_top1_catalogs)
	private ListView top1LV;

	private SharedPreferences sharedata;
	private Intent intent;

	private String doctorAccountNo;
	private List<DrugCatalog> top1List;
	private CatalogListAdapter catalogAdapter;
	private MyHandler handler;
	private Context context;

	private DialogSelect existDialog;
	private TextWatcher watcher0;
	
	private String catalogId,catalogName,selectedCatalog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disease_manual_depts);
		// The handler is built here on the main thread, so it is tied to the main looper. Messages
		// sent from the worker thread are therefore handled on the UI thread, where changing
		// top1List and the adapter is allowed.
		handler = new MyHandler(this);
		context = this;
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		intent = getIntent();
		
		// The account number comes from the "loginname" preference; if it was never stored, the
		// request is sent with an empty string.
		doctorAccountNo = sharedata.getString("loginname", "");
		
		top1List = new ArrayList<DrugCatalog>();

		// The adapter must exist before the thread starts, because parseCatalogs calls
		// notifyDataSetChanged on it when the reply arrives.
		initCatalogView();
		new getManualCatalogs().start();
	}

	private void initCatalogView() {
		catalogAdapter = new CatalogListAdapter(DiseaseManualDeptsActivity.this, top1List);
		top1LV.setAdapter(catalogAdapter);
		top1LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes top1List directly, since the adapter is built over that same
				// list instance.
				DrugCatalog catalog = top1List.get(position);
				Intent intent = new Intent();
				intent.putExtra("catalogId", catalog.getCatalogId());
				intent.putExtra("catalogName", catalog.getCatalogName());
				// The caller receives the choice in onActivityResult as the "catalogId" and
				// "catalogName" extras.
				setResult(RESULT_OK,intent);
				finish();
			}
		});
	}

	/**
	 * 所有点击事件
	 * 
	 * @param v
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback: {
			finish();
			break;
		}
		}
	}

	/**
	 * 分类解析
	 * 
	 * @param data
	 */
	private void parseCatalogs(String data) {
		String error_code = "";// 状态码
		String error_msg = "";// 状态码说明

		try {
			Log.e("诊疗手册分类===", data);
			JSONObject jsonObject = new JSONObject(data);
			error_code = jsonObject.getString("errorCode");
			error_msg = jsonObject.getString("errorMsg");

			// Only an "ACK" code fills the list; any other code falls through to message 3, with
			// the server's errorMsg as the toast text.
			if (!Util.isEmpty(error_code) && error_code.equals("ACK")) {
				// Clearing first makes each successful reply replace the list rather than append
				// to it; an ACK with an empty catalogs array leaves the list empty.
				top1List.clear();

				JSONArray catalogs = jsonObject.getJSONArray("catalogs");
				if (catalogs != null && catalogs.length() > 0) {
					for (int i = 0; i < catalogs.length(); i++) {
						// 获取每一个JsonObject对象
						JSONObject catalogJson = catalogs.getJSONObject(i);
						DrugCatalog dc = new DrugCatalog();
						dc.setCatalogId(catalogJson.getString("catalogId"));
						dc.setCatalogName(catalogJson.getString("catalogName"));

						top1List.add(dc);
					}
				}

				catalogAdapter.notifyDataSetChanged();
				return;
			}
		} catch (JSONException e) {
			error_msg = "获取诊疗手册分类失败";
			e.printStackTrace();
		}

		Message msg = handler.obtainMessage(3);
		msg.getData().putString("errorMsg", error_msg);
		handler.sendMessage(msg);
	}

	@Override
	protected void onDestroy() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (existDialog != null)
			existDialog.dismiss();
		super.onDestroy();
	}

	static class MyHandler extends Handler {
		WeakReference<DiseaseManualDeptsActivity> mActivity;

		MyHandler(DiseaseManualDeptsActivity activity) {
			mActivity = new WeakReference<DiseaseManualDeptsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets the activity be collected while messages are still queued;
			// once it is gone, late messages are dropped.
			DiseaseManualDeptsActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:// 获取诊疗分类资料
				theActivity.parseCatalogs(msg.getData().getString("resultJsonStr"));
				break;

			case 3:// 获取或解析资料失败
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

	private class getManualCatalogs extends Thread {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				// A null catalogId is sent as an empty string.
				params.put("catalogId", catalogId != null ? catalogId : "");
				
				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://api.clinic-app.example/gateway/getTopDiseaseManualCatalogsV2.action",
						params);
				// A null or empty reply, like any exception from the request, falls through to the
				// failure message below.
				if (resultStr != null && resultStr.length() > 0) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "获取诊疗手册分类失败");
			handler.sendMessage(msg);
			super.run();
		}
	}

}
