package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.PatientAddress;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 新增/编辑收货地址(编辑时传入editAddress)：填写收货人、手机号、省市区(CityCountyPickActivity选择)和详细地址，
 * 保存成功后返回patientAddress
 */
public class AddressNewActivity extends BaseActivity {

	private static final String HOST = "https://m.service.example/gateway/";
	private static final int FLAG_PICK_LOCATION = 1;

	private PatientAddress editAddress;
	private String accountNo;

	private EditText nameET;
	private EditText mobileET;
	private TextView regionTV;
	private EditText addressET;
	private CheckBox defaultCB;

	private final ArrayList<String> provinceList = new ArrayList<String>();
	private final ArrayList<String> provinceIdList = new ArrayList<String>();
	private final ArrayList<ArrayList<String>> cityLists = new ArrayList<ArrayList<String>>();
	private final ArrayList<ArrayList<String>> cityIdLists = new ArrayList<ArrayList<String>>();
	private final HashMap<String, ArrayList<String>> cityCountyMap = new HashMap<String, ArrayList<String>>();
	private final HashMap<String, ArrayList<String>> cityCountyIdMap = new HashMap<String, ArrayList<String>>();

	private String province, provinceId, city, cityId, county, countyId;
	private boolean saving;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountNo = getSharedPreferences().getString("loginname", "");
		editAddress = (PatientAddress) getIntent().getSerializableExtra("editAddress");
		setContentView(buildContentView());
		if (editAddress != null) {
			nameET.setText(editAddress.getContactName());
			mobileET.setText(editAddress.getContactMobile());
			addressET.setText(editAddress.getAddress());
			defaultCB.setChecked(Boolean.TRUE.equals(editAddress.getDefaultAddress()));
			province = editAddress.getProvince();
			city = editAddress.getCity();
			county = editAddress.getCounty();
			provinceId = editAddress.getProvinceId() == null ? null : String.valueOf(editAddress.getProvinceId());
			cityId = editAddress.getCityId() == null ? null : String.valueOf(editAddress.getCityId());
			countyId = editAddress.getCountyId() == null ? null : String.valueOf(editAddress.getCountyId());
			showRegion();
		}
		new LoadLocsThread().start();
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private View buildContentView() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		LinearLayout titleBar = new LinearLayout(this);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		TextView backTV = new TextView(this);
		backTV.setText("‹ 返回");
		backTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		backTV.setPadding(dp(12), dp(12), dp(12), dp(12));
		backTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.addView(backTV);
		TextView titleTV = new TextView(this);
		titleTV.setText(editAddress == null ? "新增收货地址" : "编辑收货地址");
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		titleTV.setTextColor(Color.parseColor("#333333"));
		titleBar.addView(titleTV, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		TextView saveTV = new TextView(this);
		saveTV.setText("保存");
		saveTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		saveTV.setTextColor(Color.parseColor("#3789E8"));
		saveTV.setPadding(dp(12), dp(12), dp(12), dp(12));
		saveTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		titleBar.addView(saveTV);
		root.addView(titleBar);

		ScrollView scrollView = new ScrollView(this);
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setPadding(dp(15), 0, dp(15), 0);
		nameET = new EditText(this);
		nameET.setHint("收货人");
		nameET.setSingleLine(true);
		form.addView(nameET);
		mobileET = new EditText(this);
		mobileET.setHint("手机号码");
		mobileET.setInputType(InputType.TYPE_CLASS_PHONE);
		form.addView(mobileET);
		regionTV = new TextView(this);
		regionTV.setHint("所在地区(省 市 区县)");
		regionTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		regionTV.setPadding(dp(4), dp(14), dp(4), dp(14));
		regionTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickRegion();
			}
		});
		form.addView(regionTV);
		addressET = new EditText(this);
		addressET.setHint("详细地址(街道、门牌号)");
		form.addView(addressET);
		defaultCB = new CheckBox(this);
		defaultCB.setText("设为默认地址");
		form.addView(defaultCB);
		scrollView.addView(form);
		root.addView(scrollView);
		return root;
	}

	private void showRegion() {
		StringBuilder sb = new StringBuilder();
		for (String s : new String[]{province, city, county}) {
			if (UtilString.isNotBlank(s)) {
				sb.append(s).append(" ");
			}
		}
		regionTV.setText(sb.toString().trim());
	}

	private void pickRegion() {
		if (provinceList.isEmpty()) {
			Toast.makeText(this, "城市数据加载中，请稍后", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, CityCountyPickActivity.class);
		intent.putExtra("isUpdate", true);
		intent.putExtra("provinceList", provinceList);
		intent.putExtra("cityLists", cityLists);
		intent.putExtra("cityCountyMap", cityCountyMap);
		startActivityForResult(intent, FLAG_PICK_LOCATION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != FLAG_PICK_LOCATION || resultCode != RESULT_OK || data == null) {
			return;
		}
		String selectCounty = data.getStringExtra("county");
		if (UtilString.isBlank(selectCounty)) {
			return;
		}
		try {
			int provinceIndex = data.getIntExtra("province", 0);
			int cityIndex = data.getIntExtra("city", 0);
			province = provinceList.get(provinceIndex);
			provinceId = provinceIdList.get(provinceIndex);
			city = cityLists.get(provinceIndex).get(cityIndex);
			cityId = cityIdLists.get(provinceIndex).get(cityIndex);
			county = selectCounty;
			countyId = null;
			ArrayList<String> counties = cityCountyMap.get(city);
			ArrayList<String> countyIds = cityCountyIdMap.get(city);
			for (int i = 0; counties != null && i < counties.size(); i++) {
				if (county.equals(counties.get(i))) {
					countyId = countyIds.get(i);
					break;
				}
			}
			showRegion();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void save() {
		if (saving) {
			return;
		}
		final String name = nameET.getText().toString().trim();
		final String mobile = mobileET.getText().toString().trim();
		final String address = addressET.getText().toString().trim();
		if (UtilString.isBlank(name)) {
			Toast.makeText(this, "请填写收货人", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!mobile.matches("1\\d{10}")) {
			Toast.makeText(this, "请填写正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (UtilString.isBlank(province) || UtilString.isBlank(city)) {
			Toast.makeText(this, "请选择所在地区", Toast.LENGTH_SHORT).show();
			return;
		}
		if (UtilString.isBlank(address)) {
			Toast.makeText(this, "请填写详细地址", Toast.LENGTH_SHORT).show();
			return;
		}
		saving = true;
		showLoadingDialog();
		final boolean isDefault = defaultCB.isChecked();
		new Thread(new Runnable() {
			@Override
			public void run() {
				PatientAddress saved = null;
				String errorMsg = "保存失败，请稍后重试";
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("fromAccountType", "doctor");
					params.put("fromAccountNo", accountNo);
					if (editAddress != null && editAddress.getAddressId() != null) {
						params.put("addressId", String.valueOf(editAddress.getAddressId()));
					}
					params.put("contactName", name);
					params.put("contactMobile", mobile);
					params.put("province", province);
					params.put("provinceId", provinceId == null ? "" : provinceId);
					params.put("city", city);
					params.put("cityId", cityId == null ? "" : cityId);
					params.put("county", county == null ? "" : county);
					params.put("countyId", countyId == null ? "" : countyId);
					params.put("address", address);
					params.put("defaultAddress", isDefault ? "1" : "0");
					String json = WebRequestUtils.getInstance(getApplicationContext()).synPost(HOST + "saveDoctorPatientAddress.action", params);
					JSONObject reply = new JSONObject(json);
					if ("ACK".equals(reply.optString("errorCode"))) {
						JSONObject vo = new JSONObject();
						String addressId = reply.optString("addressId", params.get("addressId"));
						if (UtilString.isNotBlank(addressId)) {
							vo.put("addressId", Long.valueOf(addressId));
						}
						vo.put("contactName", name);
						vo.put("contactMobile", mobile);
						vo.put("province", province);
						vo.put("city", city);
						vo.put("county", county);
						vo.put("address", address);
						vo.put("defaultAddress", isDefault);
						putLong(vo, "provinceId", provinceId);
						putLong(vo, "cityId", cityId);
						putLong(vo, "countyId", countyId);
						saved = new Gson().fromJson(vo.toString(), PatientAddress.class);
					} else if (UtilString.isNotBlank(reply.optString("errorMsg"))) {
						errorMsg = reply.optString("errorMsg");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final PatientAddress result = saved;
				final String msg = errorMsg;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						saving = false;
						hideLoadingDialog();
						if (result == null) {
							Toast.makeText(AddressNewActivity.this, msg, Toast.LENGTH_SHORT).show();
							return;
						}
						Intent data = new Intent();
						data.putExtra("patientAddress", result);
						setResult(RESULT_OK, data);
						finish();
					}
				});
			}
		}).start();
	}

	private static void putLong(JSONObject vo, String key, String value) throws Exception {
		if (UtilString.isNotBlank(value)) {
			vo.put(key, Long.valueOf(value));
		}
	}

	/**
	 * 加载省市区数据(getAllLocs)
	 */
	private class LoadLocsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				String json = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/getAllLocs.action", params);
				JSONArray provinces = new JSONObject(json).getJSONArray("provinces");
				final ArrayList<String> pNames = new ArrayList<String>();
				final ArrayList<String> pIds = new ArrayList<String>();
				final ArrayList<ArrayList<String>> cNames = new ArrayList<ArrayList<String>>();
				final ArrayList<ArrayList<String>> cIds = new ArrayList<ArrayList<String>>();
				final HashMap<String, ArrayList<String>> countyNames = new HashMap<String, ArrayList<String>>();
				final HashMap<String, ArrayList<String>> countyIds = new HashMap<String, ArrayList<String>>();
				for (int i = 0; i < provinces.length(); i++) {
					JSONObject p = provinces.getJSONObject(i);
					pNames.add(p.getString("name"));
					pIds.add(p.getString("locId"));
					JSONArray cities = p.getJSONArray("cities");
					ArrayList<String> names = new ArrayList<String>();
					ArrayList<String> ids = new ArrayList<String>();
					for (int j = 0; j < cities.length(); j++) {
						JSONObject c = cities.getJSONObject(j);
						names.add(c.getString("name"));
						ids.add(c.getString("locId"));
						JSONArray counties = c.optJSONArray("counties");
						ArrayList<String> ctNames = new ArrayList<String>();
						ArrayList<String> ctIds = new ArrayList<String>();
						for (int k = 0; counties != null && k < counties.length(); k++) {
							ctNames.add(counties.getJSONObject(k).getString("name"));
							ctIds.add(counties.getJSONObject(k).getString("locId"));
						}
						countyNames.put(c.getString("name"), ctNames);
						countyIds.put(c.getString("name"), ctIds);
					}
					cNames.add(names);
					cIds.add(ids);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						provinceList.addAll(pNames);
						provinceIdList.addAll(pIds);
						cityLists.addAll(cNames);
						cityIdLists.addAll(cIds);
						cityCountyMap.putAll(countyNames);
						cityCountyIdMap.putAll(countyIds);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
