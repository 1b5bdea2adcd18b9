/*
 * Form screen that creates or edits a delivery address for the logged-in doctor. onCreate fills
 * the form from editAddress, if one was passed, and starts a thread that fetches the whole
 * province, city and county tree into parallel lists and maps keyed by name. The region picker is
 * refused until that data has arrived. Save checks the fields and posts them on a worker thread.
 * MyHandler brings each reply back to the main thread by message code: 1 saved, 2 failed, 3
 * locations. On success the address is rebuilt from the sent params and returned to the caller.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 新增/编辑收货地址(编辑时传入editAddress)：填写收货人、手机号、省市区(CityCountyPickActivity选择)和详细地址，
 * 保存成功后返回patientAddress
 */
public class AddressNewActivity extends BaseActivity {

	/**
	 * Request code that onActivityResult matches.
	 */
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

	/**
	 * Parallel lists: provinceIdList.get(i) is the id of provinceList.get(i), and cityLists and
	 * cityIdLists hold one list per province at the same index.
	 */
	private final ArrayList<String> provinceList = new ArrayList<String>();
	private final ArrayList<String> provinceIdList = new ArrayList<String>();
	private final ArrayList<ArrayList<String>> cityLists = new ArrayList<ArrayList<String>>();
	private final ArrayList<ArrayList<String>> cityIdLists = new ArrayList<ArrayList<String>>();
	/**
	 * County names and ids keyed by city name, so two cities with the same name share one entry
	 * and the later one overwrites the earlier.
	 */
	private final HashMap<String, ArrayList<String>> cityCountyMap = new HashMap<String, ArrayList<String>>();
	private final HashMap<String, ArrayList<String>> cityCountyIdMap = new HashMap<String, ArrayList<String>>();

	/**
	 * Current selection; the ids are kept as strings and are null when an edited address has none.
	 */
	private String province, provinceId, city, cityId, county, countyId;
	/**
	 * Stays true for the whole save request, so repeated taps send only one request.
	 */
	private boolean saving;
	/**
	 * Written by save(), read by SaveAddressThread, and read again in afterSaveAddress to build
	 * the returned address.
	 */
	private Map<String, String> saveParams;
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accountNo = getSharedPreferences().getString("loginname", "");
		editAddress = (PatientAddress) getIntent().getSerializableExtra("editAddress");
		setContentView(R.layout.activity_address_new);
		handler = new MyHandler(this);
		if (editAddress != null) {
			titleTV.setText("编辑收货地址");
			nameET.setText(editAddress.getContactName());
			mobileET.setText(editAddress.getContactMobile());
			addressET.setText(editAddress.getAddress());
			// Boolean.TRUE.equals treats a null flag as unchecked.
			defaultCB.setChecked(Boolean.TRUE.equals(editAddress.getDefaultAddress()));
			province = editAddress.getProvince();
			city = editAddress.getCity();
			county = editAddress.getCounty();
			provinceId = editAddress.getProvinceId() == null ? null : String.valueOf(editAddress.getProvinceId());
			cityId = editAddress.getCityId() == null ? null : String.valueOf(editAddress.getCityId());
			countyId = editAddress.getCountyId() == null ? null : String.valueOf(editAddress.getCountyId());
			showRegion();
		}
		// Started after the form is filled; until it delivers, pickRegion only shows a toast.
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
		// Blank parts are skipped, so an address without a county shows only "province city".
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
		// Only names go to the picker; the ids stay here and are found again through the indices
		// it returns.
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
		// The picker returns province and city indices plus the county name, so the ids are looked
		// up here in the parallel lists.
		String selectCounty = data.getStringExtra("county");
		if (UtilString.isBlank(selectCounty)) {
			return;
		}
		try {
			// Indices default to 0. An out-of-range index throws into the catch below, and fields
			// assigned before the throw keep their new values.
			int provinceIndex = data.getIntExtra("province", 0);
			int cityIndex = data.getIntExtra("city", 0);
			province = provinceList.get(provinceIndex);
			provinceId = provinceIdList.get(provinceIndex);
			city = cityLists.get(provinceIndex).get(cityIndex);
			cityId = cityIdLists.get(provinceIndex).get(cityIndex);
			county = selectCounty;
			// Reset first, so a county that is missing from the map is saved with an empty id
			// rather than an old one.
			countyId = null;
			ArrayList<String> counties = cityCountyMap.get(city);
			ArrayList<String> countyIds = cityCountyIdMap.get(city);
			// Linear search by name; countyIds uses the same indices as counties.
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
		String name = nameET.getText().toString().trim();
		String mobile = mobileET.getText().toString().trim();
		String address = addressET.getText().toString().trim();
		if (UtilString.isBlank(name)) {
			Toast.makeText(this, "请填写收货人", Toast.LENGTH_SHORT).show();
			return;
		}
		// Requires exactly 11 digits starting with 1.
		if (!mobile.matches("1\\d{10}")) {
			Toast.makeText(this, "请填写正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only province and city are required; the county may be blank.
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
		saveParams = new HashMap<String, String>();
		saveParams.put("fromAccountType", "doctor");
		saveParams.put("fromAccountNo", accountNo);
		// addressId is sent only for an edited address that has an id.
		if (editAddress != null && editAddress.getAddressId() != null) {
			saveParams.put("addressId", String.valueOf(editAddress.getAddressId()));
		}
		saveParams.put("contactName", name);
		saveParams.put("contactMobile", mobile);
		saveParams.put("province", province);
		// Null ids are sent as empty strings.
		saveParams.put("provinceId", provinceId == null ? "" : provinceId);
		saveParams.put("city", city);
		saveParams.put("cityId", cityId == null ? "" : cityId);
		saveParams.put("county", county == null ? "" : county);
		saveParams.put("countyId", countyId == null ? "" : countyId);
		saveParams.put("address", address);
		saveParams.put("defaultAddress", defaultCB.isChecked() ? "1" : "0");
		new SaveAddressThread().start();
	}

	/**
	 * 保存结果：成功时返回patientAddress并关闭页面，否则提示
	 */
	private void afterSaveAddress(String resultJsonStr) {
		// Reset before parsing so that any outcome allows saving again. Message 2 passes null,
		// which makes the JSONObject constructor throw, so the default toast is shown.
		saving = false;
		hideLoadingDialog();
		String errorMsg = "保存失败，请稍后重试";
		try {
			JSONObject reply = new JSONObject(resultJsonStr);
			if ("ACK".equals(reply.optString("errorCode"))) {
				JSONObject vo = new JSONObject();
				// Uses the id from the reply, or else the one that was sent. A non-numeric id
				// throws into the catch below and ends in the failure toast.
				String addressId = reply.optString("addressId", saveParams.get("addressId"));
				if (UtilString.isNotBlank(addressId)) {
					vo.put("addressId", Long.valueOf(addressId));
				}
				vo.put("contactName", saveParams.get("contactName"));
				vo.put("contactMobile", saveParams.get("contactMobile"));
				vo.put("province", province);
				vo.put("city", city);
				vo.put("county", county);
				vo.put("address", saveParams.get("address"));
				vo.put("defaultAddress", "1".equals(saveParams.get("defaultAddress")));
				putLong(vo, "provinceId", provinceId);
				putLong(vo, "cityId", cityId);
				putLong(vo, "countyId", countyId);
				Intent data = new Intent();
				// Gson maps the built JSON onto PatientAddress, so these keys must match its field
				// names.
				data.putExtra("patientAddress", new Gson().fromJson(vo.toString(), PatientAddress.class));
				setResult(RESULT_OK, data);
				finish();
				return;
			} else if (UtilString.isNotBlank(reply.optString("errorMsg"))) {
				errorMsg = reply.optString("errorMsg");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Blank ids are left out; a non-numeric id throws to the caller's catch.
	 */
	private static void putLong(JSONObject vo, String key, String value) throws Exception {
		if (UtilString.isNotBlank(value)) {
			vo.put(key, Long.valueOf(value));
		}
	}

	/**
	 * 省市区数据(getAllLocs)
	 */
	private void afterLoadLocs(String resultJsonStr) {
		try {
			// Expects provinces[].cities[].counties[], each entry with name and locId; counties
			// may be missing. A parse error part way through keeps whatever was added before it.
			JSONArray provinces = new JSONObject(resultJsonStr).getJSONArray("provinces");
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject p = provinces.getJSONObject(i);
				provinceList.add(p.getString("name"));
				provinceIdList.add(p.getString("locId"));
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
					// A city without counties maps to empty lists.
					for (int k = 0; counties != null && k < counties.length(); k++) {
						ctNames.add(counties.getJSONObject(k).getString("name"));
						ctIds.add(counties.getJSONObject(k).getString("locId"));
					}
					cityCountyMap.put(c.getString("name"), ctNames);
					cityCountyIdMap.put(c.getString("name"), ctIds);
				}
				cityLists.add(names);
				cityIdLists.add(ids);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class SaveAddressThread extends Thread {
		@Override
		public void run() {
			try {
				// Blocking post on this thread; a null reply or an exception falls through to
				// message 2.
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/saveDoctorPatientAddress.action", saveParams);
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(2);
		}
	}

	private class LoadLocsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/getAllLocs.action", params);
				// A failed load sends no message, so the picker stays unavailable.
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(3);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static class MyHandler extends Handler {
		/**
		 * Weak reference, so messages that arrive after the activity has been collected are
		 * dropped.
		 */
		WeakReference<AddressNewActivity> mActivity;

		MyHandler(AddressNewActivity activity) {
			mActivity = new WeakReference<AddressNewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AddressNewActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:
				theActivity.afterSaveAddress(msg.getData().getString("resultJsonStr"));
				break;
			case 2:
				theActivity.afterSaveAddress(null);
				break;
			case 3:
				theActivity.afterLoadLocs(msg.getData().getString("resultJsonStr"));
				break;
			}
		}
	}
}
