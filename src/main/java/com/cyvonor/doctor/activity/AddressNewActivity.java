package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.PatientAddress;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import net.tsz.afinal.annotation.view.ViewInject;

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

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;
	@ViewInject(id = R.id.title_tv)
	private TextView titleTV;
	@ViewInject(click = "click", id = R.id.tv_save)
	private TextView saveTV;
	@ViewInject(id = R.id.et_contact_name)
	private EditText nameET;
	@ViewInject(id = R.id.et_contact_mobile)
	private EditText mobileET;
	@ViewInject(click = "click", id = R.id.tv_address)
	private TextView regionTV;// 所在地区
	@ViewInject(id = R.id.et_address)
	private EditText addressET;
	@ViewInject(id = R.id.cb_default_address)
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
		setContentView(R.layout.activity_address_new);
		if (editAddress != null) {
			titleTV.setText("编辑收货地址");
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

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_save:
			save();
			break;
		case R.id.tv_address:
			pickRegion();
			break;
		}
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
