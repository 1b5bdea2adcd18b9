/*
 * Province and city picker. onCreate starts a thread that posts the account number and hands the
 * reply to MyHandler, which hides the loading dialog for every message and parses message 1 on the
 * UI thread. Parsing fills leftList with provinces and provinceMap with each province's city list,
 * keyed by province name, then preselects the first province. Tapping a province swaps dataList to
 * that province's cities. Tapping a city returns its name, its city id and the current province id
 * as the result, while the back button returns an empty name.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.OptionVOAdapter;
import com.cyvonor.doctor.adapter.OptionVOLeftAdapter;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenCityActivity extends BaseActivity {
	private Context context;
	/**
	 * 列表
	 */
	@ViewInject(id = R.id.lv_city)
	private ListView listView;
	/**
	 * Replaced in initView before the adapter is built, then only cleared and refilled, so the
	 * adapter keeps seeing the same list.
	 */
	private ArrayList<OptionVO> dataList = new ArrayList<OptionVO>();
	private String accountNo;
	private SharedPreferences sharedata;
	private OptionVOAdapter optionAdapter;
	private MyHandler handler;
	@ViewInject(id = R.id.lv_province)
	private ListView provinceLV;
	private OptionVOLeftAdapter leftAdapter;
	private ArrayList<OptionVO> leftList = new ArrayList<OptionVO>();
	/**
	 * Track the province whose cities are shown; read when a city is picked.
	 */
	private String provinceName = "";
	private String provinceId = "";

	/**
	 * Keyed by province name, so two provinces with the same name end up sharing the later one's
	 * cities.
	 */
	private Map<String, ArrayList<OptionVO>> provinceMap;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_city);
		handler = new MyHandler(this);
		context = this;
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		provinceMap = new HashMap<String, ArrayList<OptionVO>>();
		initView();
		Thread thread = new GetDepartmentsThread();
		thread.start();
	}

	private void initView() {
		dataList = new ArrayList<OptionVO>();
		optionAdapter = new OptionVOAdapter(this, dataList);
		listView.setAdapter(optionAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				OptionVO data = dataList.get(position);
				Intent intent = new Intent();
				// The first entry of each city list has an empty id and stands for the whole
				// province. Picking it gives name = province name, cityId = "", provinceId = that
				// province's locId.
				if (UtilString.isBlank(data.getVal())) {
					intent.putExtra("name", provinceName);
				} else {
					intent.putExtra("name", data.getName());
				}
				intent.putExtra("cityId", data.getVal());
				intent.putExtra("provinceId", provinceId);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		leftAdapter = new OptionVOLeftAdapter(this, leftList, "", "");
		provinceLV.setAdapter(leftAdapter);
		provinceLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				dataList.clear();
				OptionVO data = leftList.get(position);
				provinceId = data.getVal();
				provinceName = data.getName();
				// A province with no stored list leaves the city side empty.
				if (provinceMap.get(provinceName) != null) {
					dataList.addAll(provinceMap.get(provinceName));
				}
				optionAdapter.notifyDataSetChanged();
				leftAdapter.setSelectedItem(provinceName);
				leftAdapter.notifyDataSetChanged();
			}
		});
	}

	/** 返回 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			Intent intent = new Intent();
			intent.putExtra("name", "");
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	/**
	 * A null reply or any exception ends in message 4. No case matches it, so its only effect is
	 * that the handler hides the loading dialog.
	 */
	private class GetDepartmentsThread extends Thread {

		@Override
		public void run() {

			try {
				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("fromAccountNo", accountNo);
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.gateway.example/gateway/getProvinceCitiesForDoctor.action", paramsMap);
				if (result != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", result);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(4);
			super.run();
		}
	}

	/**
	 * Runs on the UI thread. A non-ACK errorCode and a top-level parse error both fall through to
	 * message 3 and a failure toast; only a parsed ACK reply returns early.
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
			} else {
				dataList.clear();
				leftList.clear();
				JSONArray array = json.getJSONArray("provinces");
				if (array != null && array.length() > 0) {

					for (int i = 0; i < array.length(); i++) {
						// A province that fails to parse is skipped, and a city that fails to
						// parse is dropped silently from its province's list.
						try {
							JSONObject jsonObject = array.getJSONObject(i);
							OptionVO optionVO = new OptionVO(jsonObject.getString("name"), "",
									jsonObject.getString("locId"), "", "");
							leftList.add(optionVO);
							ArrayList<OptionVO> listST = new ArrayList<OptionVO>();
							// Every city list starts with this entry, so even a province without
							// cities offers one choice.
							listST.add(new OptionVO("全部", "", "", "", ""));
							if (jsonObject.has("cities")) {
								JSONArray dArray = jsonObject.getJSONArray("cities");
								if (dArray != null && dArray.length() > 0) {
									for (int j = 0; j < dArray.length(); j++) {
										try {
											JSONObject dObject = dArray.getJSONObject(j);
											OptionVO dData = new OptionVO(dObject.getString("name"), "",
													dObject.getString("locId"), "", "");
											listST.add(dData);
										} catch (Exception e) {
										}
									}
								}
							}
							provinceMap.put(optionVO.getName(), listST);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				leftAdapter.notifyDataSetChanged();
				// Preselect the first province so the city list is filled without a tap.
				if (leftList != null && leftList.size() > 0) {
					provinceId = leftList.get(0).getVal();
					provinceName = leftList.get(0).getName();
					dataList.addAll(provinceMap.get(provinceName));
					leftAdapter.setSelectedItem(provinceName);
					leftAdapter.notifyDataSetChanged();
				}
				optionAdapter.notifyDataSetChanged();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msgFail = handler.obtainMessage(3);
		msgFail.getData().putString("errorMsg", "获取数据失败");
		handler.sendMessage(msgFail);
	}

	static class MyHandler extends Handler {
		WeakReference<OpenCityActivity> mActivity;

		MyHandler(OpenCityActivity activity) {
			mActivity = new WeakReference<OpenCityActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			OpenCityActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			if (activity != null) {
				// Done before the switch so that every message, including those with no case,
				// clears the loading dialog.
				activity.hideLoadingDialog();
			}
			switch (msg.what) {
			case 1:
				// 数据获取成功
				activity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 3:
				Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
